/*
 * Sends a prepared byte array as the response body with the text/html content type, so pages can
 * be served.
 */
package com.melravia.karaoke.remote

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondBytes
import io.ktor.util.pipeline.PipelineContext

internal suspend fun PipelineContext<Unit, ApplicationCall>.respondHtml(html: ByteArray) {
    context.respondBytes(html, ContentType.Text.Html)
}
