/*
 * Moves the queue entry named by the path id to the position given in the body, then replies with
 * the queue state.
 */
package com.melravia.karaoke.remote

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.moveSong(remote: RemoteServer) {
    // A missing id parameter throws here, before the body is read.
    val id = call.parameters["id"]!!
    val req = call.receive<RemoteServer.MoveRequest>()
    remote.queue.move(id, req.to)
    call.respond(remote.queue.state.value)
}
