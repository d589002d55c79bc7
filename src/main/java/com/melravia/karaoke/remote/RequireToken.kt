package com.melravia.karaoke.remote

import com.melravia.karaoke.remote.RemoteServer.ApiError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

/**
 * Gate a group of endpoints behind the current session token; requests without
 * a valid token get a 401 and the pipeline is finished.
 */
internal suspend fun RemoteServer.requireToken(context: PipelineContext<Unit, ApplicationCall>) {
    if (!hasToken(context.context)) {
        context.context.respond(HttpStatusCode.Unauthorized, ApiError("สแกน QR บนทีวีใหม่อีกครั้ง"))
        // finish() stops the pipeline, so the guarded handler never runs after the 401 has been
        // sent.
        context.finish()
    }
}
