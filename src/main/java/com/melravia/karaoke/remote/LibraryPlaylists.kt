/*
 * Answers the library request with one list: a liked-videos entry followed by the account's
 * playlists. Any exception from either YouTube call yields a 502 with an error message instead of
 * a partial list.
 */
package com.melravia.karaoke.remote

import com.melravia.karaoke.youtube.Playlist
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

suspend fun libraryPlaylists(call: ApplicationCall, server: RemoteServer) {
    runCatching {
        // Its total gives the entry's count, and an empty list leaves the thumbnail blank.
        val liked = server.youtube.likedVideos()
        // Liked videos are listed as a pseudo-playlist ahead of the user's own playlists.
        val likedPlaylist = Playlist(
            RemoteServer.LIKED_ID, "❤️ วิดีโอที่ชอบ",
            liked.videos.firstOrNull()?.thumbnail ?: "",
            liked.total,
        )
        listOf(likedPlaylist) + server.youtube.myPlaylists()
    }.onSuccess { call.respond(it) }
        .onFailure {
            call.response.status(HttpStatusCode.BadGateway)
            call.respond(RemoteServer.ApiError(it.message ?: "YouTube error"))
        }
}
