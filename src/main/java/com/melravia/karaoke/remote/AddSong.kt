/*
 * Appends the posted video to the shared queue and replies with the queue state read right after.
 */
package com.melravia.karaoke.remote

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.addSong(remote: RemoteServer) {
    val req = call.receive<RemoteServer.AddRequest>()
    // Names are cut to 30 characters, so a 45-character name keeps its first 30; shorter names
    // pass unchanged.
    remote.queue.add(req.video, req.name.take(30))
    call.respond(remote.queue.state.value)
}
