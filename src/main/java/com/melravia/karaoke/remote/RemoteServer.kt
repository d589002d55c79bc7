/*
 * Runs the phone remote for the TV app. start builds a CIO server on a fixed port that serves a
 * bundled HTML page, token-guarded JSON endpoints under /api and a socket route. stop shuts it
 * down so start can run again. The token is made once per install and kept in shared preferences,
 * and remoteUrl embeds it so the page can send it back. All handlers share the queue, YouTube
 * client, auth and UI state held by this instance.
 */
package com.melravia.karaoke.remote

import android.content.Context
import com.melravia.karaoke.queue.QueueManager
import com.melravia.karaoke.ui.TvUiState
import com.melravia.karaoke.youtube.AuthManager
import com.melravia.karaoke.youtube.Video
import com.melravia.karaoke.youtube.YouTubeClient
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Embedded Ktor server with two channels:
 *   * REST  `/api/...` — read state, search, browse playlists, mutate the
 *     queue, and drive transport. Authenticated with a per-install token
 *     passed as `?t=` or in the `X-Token` header.
 *   * WebSocket `/ws` — pushes the queue state as JSON on every change.
 */
class RemoteServer(
    private val context: Context,
    internal val queue: QueueManager,
    internal val youtube: YouTubeClient,
    internal val auth: AuthManager,
    internal val ui: TvUiState,
) {
    internal val token: String = run {
        val prefs = context.getSharedPreferences("remote", Context.MODE_PRIVATE)
        // On first run the token is the first 8 characters of a random UUID, e.g. "3f2a9c1b";
        // later constructions read the saved value, so the remote URL stays the same across
        // restarts.
        prefs.getString("token", null) ?: UUID.randomUUID().toString().take(8).also {
            prefs.edit().putString("token", it).apply()
        }
    }

    /**
     * ignoreUnknownKeys lets clients send extra fields without failing decoding, and
     * encodeDefaults keeps default-valued fields such as an empty name in the output.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Null whenever the server is not running; start and stop use it as the running flag.
     */
    private var engine: ApplicationEngine? = null

    fun remoteUrl(ip: String): String = "http://$ip:$PORT/?t=$token"

    fun start() {
        // Makes a second start call a no-op while a server already exists.
        if (engine != null) return
        // Load the remote UI from assets eagerly.
        val indexHtmlBytes = context.assets.open("remote/index.html").use { it.readBytes() }

        // With wait = false, start returns at once instead of blocking the calling thread.
        engine = embeddedServer(CIO, port = PORT) {
            install(ContentNegotiation) { json(json) }
            install(WebSockets)

            routing {
                get("/") { respondHtml(indexHtmlBytes) }
                route("/api") {
                    // Runs requireToken at the Plugins phase for every route in this block, before
                    // its handler.
                    intercept(ApplicationCallPipeline.Plugins) { requireToken(this) }
                    get("/state") { respondState(this) }
                    get("/me") { respondMe(this) }
                    get("/search") { searchVideos(call, this@RemoteServer) }
                    get("/playlists") { libraryPlaylists(call, this@RemoteServer) }
                    get("/playlists/{id}") { playlistVideos(call, this@RemoteServer) }
                    post("/queue") { addSong(this@RemoteServer) }
                    delete("/queue/{id}") { removeSong(this@RemoteServer) }
                    post("/queue/{id}/move") { moveSong(this@RemoteServer) }
                    post("/queue/{id}/play-now") { playNowById(this) }
                    post("/control") { handleControl(this) }
                }
                // Sits outside /api, so the token interceptor does not run for socket connections.
                webSocket("/ws") { queueSocket(this@RemoteServer) }
            }
        }.start(wait = false)
    }

    fun stop() {
        // Gives in-flight calls a 500 ms grace period and forces shutdown after 1000 ms.
        engine?.stop(500, 1000)
        engine = null
    }

    /**
     * A match in either place is enough; an absent parameter or header is null and never equals
     * the token.
     */
    internal fun hasToken(call: ApplicationCall): Boolean =
        call.request.queryParameters["t"] == token || call.request.headers["X-Token"] == token

    /**
     * Any exception from block becomes a 502 with its message, or "YouTube error" when the message
     * is null.
     */
    private suspend inline fun <reified T : Any> ApplicationCall.youtube(block: () -> T) {
        runCatching { block() }
            .onSuccess { respond(it) }
            .onFailure { respond(HttpStatusCode.BadGateway, ApiError(it.message ?: "YouTube error")) }
    }

    @Serializable data class AddRequest(val video: Video, val name: String = "")
    @Serializable data class MoveRequest(val to: Int)
    @Serializable data class ControlRequest(val action: String)
    @Serializable data class Me(val signedIn: Boolean)
    @Serializable data class ApiError(val error: String)

    companion object {
        const val PORT: Int = 8080
        internal const val LIKED_ID: String = "liked"
    }
}
