package com.melravia.karaoke.queue

import kotlinx.serialization.Serializable

/** The song playing now and the ones waiting after it. */
@Serializable
data class QueueState(
    val current: QueueItem? = null,
    val upcoming: List<QueueItem> = emptyList(),
)
