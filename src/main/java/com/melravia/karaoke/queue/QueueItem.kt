package com.melravia.karaoke.queue

import com.melravia.karaoke.youtube.Video
import kotlinx.serialization.Serializable
import java.util.UUID

/** One queued song; [id] tells apart two entries of the same video. */
@Serializable
data class QueueItem(
    val video: Video,
    val requestedBy: String = "",
    val id: String = UUID.randomUUID().toString(),
)
