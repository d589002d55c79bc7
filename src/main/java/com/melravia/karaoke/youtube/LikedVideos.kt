/*
 * Pairs a total count with a list of Video values.
 */
package com.melravia.karaoke.youtube

data class LikedVideos(val total: Int, val videos: List<Video>)
