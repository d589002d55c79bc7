/*
 * Replies with a Me object whose flag is true only when the auth manager's current state is
 * SignedIn.
 */
package com.melravia.karaoke.remote

import com.melravia.karaoke.remote.RemoteServer.Me
import com.melravia.karaoke.youtube.AuthManager
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

internal suspend fun RemoteServer.respondMe(context: PipelineContext<Unit, ApplicationCall>) {
    context.context.respond(Me(auth.state.value == AuthManager.State.SignedIn))
}
