/*
 * Carries a message-only error for failed or unconfigured YouTube calls.
 */
package com.melravia.karaoke.youtube

class YouTubeException(message: String) : Exception(message)
