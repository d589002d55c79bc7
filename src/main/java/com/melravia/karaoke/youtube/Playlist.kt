/*
 * Serializable record of a playlist's id, title, thumbnail and count.
 */
package com.melravia.karaoke.youtube

import kotlinx.serialization.Serializable

@Serializable
data class Playlist(
    val id: String,        // YouTube playlist id
    val title: String,
    val thumbnail: String,
    val count: Int,
)
