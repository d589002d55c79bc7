/*
 * Removes the queue entry named by the path id and replies with the queue state afterward.
 */
package com.melravia.karaoke.remote

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.removeSong(remote: RemoteServer) {
    // A missing id throws before anything is removed.
    remote.queue.remove(call.parameters["id"]!!)
    call.respond(remote.queue.state.value)
}
