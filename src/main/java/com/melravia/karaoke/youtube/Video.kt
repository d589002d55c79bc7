/*
 * Serializable record of one video's id, title, channel and thumbnail.
 */
package com.melravia.karaoke.youtube

import kotlinx.serialization.Serializable

@Serializable
data class Video(
    val videoId: String,
    val title: String,
    val channel: String,
    val thumbnail: String,
)
