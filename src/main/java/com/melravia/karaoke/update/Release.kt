package com.melravia.karaoke.update

import kotlinx.serialization.Serializable

/** Release manifest: version, download URL, SHA-256 and optional size. */
@Serializable
data class Release(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val size: Long = 0,
)
