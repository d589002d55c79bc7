/*
 * Plays the song given by the "id" path parameter at once, then returns the queue state; a missing
 * id throws.
 */
package com.melravia.karaoke.remote

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun RemoteServer.playNowById(context: PipelineContext<Unit, ApplicationCall>) {
    queue.playNow(context.context.parameters["id"]!!)
    context.context.respond(queue.state.value)
}
