/*
 * Returns one playlist's videos, sending the liked pseudo-id to the liked-videos call and any
 * other id to the playlist lookup; failures become a 502 carrying the exception message.
 */
package com.melravia.karaoke.remote

import com.melravia.karaoke.youtube.Video
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

suspend fun playlistVideos(call: ApplicationCall, server: RemoteServer) {
    // A missing id throws here, outside runCatching, so it skips the 502 handling.
    val id = call.parameters["id"]!!
    runCatching<List<Video>> {
        // "liked" is the pseudo-playlist id for the user's liked videos.
        if (id == RemoteServer.LIKED_ID) server.youtube.likedVideos().videos
        else server.youtube.playlistItems(id)
    }.onSuccess { call.respond(it) }
        .onFailure {
            call.response.status(HttpStatusCode.BadGateway)
            call.respond(RemoteServer.ApiError(it.message ?: "YouTube error"))
        }
}
