/*
 * Replies with a snapshot of the queue's current state value, the same payload the control
 * handlers return.
 */
package com.melravia.karaoke.remote

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun RemoteServer.respondState(context: PipelineContext<Unit, ApplicationCall>) {
    context.context.respond(queue.state.value)
}
