/*
 * Searches YouTube using the q and mode query parameters and returns the videos; a blank query
 * gets an empty list with no search, and failures get a 502.
 */
package com.melravia.karaoke.remote

import com.melravia.karaoke.youtube.SearchMode
import com.melravia.karaoke.youtube.Video
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

suspend fun searchVideos(call: ApplicationCall, server: RemoteServer) {
    val q = call.request.queryParameters["q"].orEmpty()
    // Only mode=mv selects MV; an absent or any other value falls back to KARAOKE.
    val mode = if (call.request.queryParameters["mode"] == "mv") SearchMode.MV else SearchMode.KARAOKE
    if (q.isBlank()) { call.respond(emptyList<Video>()); return }
    runCatching {
        server.youtube.search(q, mode)
    }.onSuccess { call.respond(it) }
        .onFailure {
            call.response.status(HttpStatusCode.BadGateway)
            call.respond(RemoteServer.ApiError(it.message ?: "YouTube error"))
        }
}
