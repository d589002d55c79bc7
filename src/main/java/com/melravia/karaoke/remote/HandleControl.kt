/*
 * Handles a remote-control request by reading a ControlRequest body and mapping its action to a
 * queue command, a queue advance or a fullscreen toggle, then replies with the current queue
 * state.
 */
package com.melravia.karaoke.remote

import com.melravia.karaoke.queue.PlayerCommand
import com.melravia.karaoke.remote.RemoteServer.ApiError
import com.melravia.karaoke.remote.RemoteServer.ControlRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun RemoteServer.handleControl(context: PipelineContext<Unit, ApplicationCall>) {
    val req = context.context.receive<ControlRequest>()
    when (req.action) {
        "play" -> queue.command(PlayerCommand.PLAY)
        "pause" -> queue.command(PlayerCommand.PAUSE)
        "restart" -> queue.command(PlayerCommand.RESTART)
        "next" -> queue.next()
        "fullscreen" -> ui.toggleFullscreen()
        else -> {
            // An unknown action gets a 400 with an ApiError and returns early, so the state reply
            // below is not sent.
            context.context.respond(HttpStatusCode.BadRequest, ApiError("unknown action"))
            return
        }
    }
    context.context.respond(queue.state.value)
}
