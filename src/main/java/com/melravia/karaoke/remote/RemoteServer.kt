package com.melravia.karaoke.remote

import android.content.Context
import com.melravia.karaoke.queue.QueueItem
import com.melravia.karaoke.queue.QueueManager
import com.melravia.karaoke.ui.TvUiState
import com.melravia.karaoke.youtube.AuthManager
import com.melravia.karaoke.youtube.Video
import com.melravia.karaoke.youtube.YouTubeClient
import io.ktor.http.ContentType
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
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Embedded Ktor server with two channels:
 *   * REST  `/api/...` — read state, search, browse playlists, mutate the
 *     queue, and drive transport. Authenticated with a per-install token
 *     passed as `?t=` or in the `X-Token` header.
 *   * WebSocket `/ws` — `WsMessage` frames in both directions for playback
 *     sync and queue events.
 */
class RemoteServer(
    private val context: Context,
    private val queue: QueueManager,
    private val youtube: YouTubeClient,
    private val auth: AuthManager,
    private val ui: TvUiState,
) {
    private val token: String = run {
        val prefs = context.getSharedPreferences("remote", Context.MODE_PRIVATE)
        prefs.getString("token", null) ?: UUID.randomUUID().toString().take(8).also {
            prefs.edit().putString("token", it).apply()
        }
    }

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var engine: ApplicationEngine? = null

    fun remoteUrl(ip: String): String = "http://$ip:$PORT/?t=$token"

    fun start() {
        if (engine != null) return
        // Load the remote UI from assets eagerly.
        val indexHtmlBytes = context.assets.open("remote/index.html").use { it.readBytes() }

        engine = embeddedServer(CIO, port = PORT) {
            install(ContentNegotiation) { json(json) }
            install(WebSockets)

            routing {
                get("/") { call.respondBytes(indexHtmlBytes, ContentType.Text.Html) }
                route("/api") {
                    intercept(ApplicationCallPipeline.Plugins) {
                        if (!call.hasToken()) {
                            call.respond(HttpStatusCode.Unauthorized, ApiError("bad token"))
                            finish()
                        }
                    }
                    get("/state") { call.respond(queue.snapshot()) }
                    get("/me") { call.respond(Me(signedIn = auth.isSignedIn)) }
                    get("/search") {
                        val q = call.request.queryParameters["q"].orEmpty()
                        call.youtube { youtube.search(q) }
                    }
                    get("/playlists") { call.youtube { youtube.listPlaylists() } }
                    get("/playlists/{id}") {
                        val id = call.parameters["id"].orEmpty()
                        call.youtube { if (id == LIKED_ID) youtube.likedVideos() else youtube.playlistVideos(id) }
                    }
                    post("/queue") {
                        val req = call.receive<AddRequest>()
                        queue.addTail(QueueItem(req.video, addedBy = req.name.ifBlank { "Remote" }))
                        call.respond(HttpStatusCode.NoContent)
                    }
                    delete("/queue/{id}") {
                        queue.removeAt(call.parameters["id"].orEmpty())
                        call.respond(HttpStatusCode.NoContent)
                    }
                    post("/queue/{id}/move") {
                        val to = call.receive<MoveRequest>().to
                        queue.move(call.parameters["id"].orEmpty(), to)
                        call.respond(HttpStatusCode.NoContent)
                    }
                    post("/queue/{id}/play-now") {
                        val item = queue.items.value.firstOrNull { it.id == call.parameters["id"].orEmpty() }
                        if (item != null) queue.playNow(item)
                        call.respond(HttpStatusCode.NoContent)
                    }
                    post("/control") {
                        val req = call.receive<ControlRequest>()
                        ui.onControl(req.action)
                        call.respond(HttpStatusCode.NoContent)
                    }
                }
                webSocket("/ws") {
                    if (!call.hasToken()) {
                        close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "bad token"))
                        return@webSocket
                    }
                    // Send an initial snapshot + queue, then mirror local changes.
                    runCatching {
                        send(Frame.Text(json.encodeToString<WsMessage>(WsMessage.QueueUpdated(queue.snapshot()))))
                        send(Frame.Text(json.encodeToString<WsMessage>(WsMessage.PlaybackSync(ui.readPlayback()))))
                    }
                    // Fan queue events out to this client only.
                    launch {
                        queue.eventsFlow.collect { event ->
                            runCatching { send(Frame.Text(json.encodeToString<WsMessage>(event))) }
                        }
                    }
                    // Apply incoming playback syncs from the phone so TV state reflects them.
                    for (frame in incoming) {
                        val msg = frame as? Frame.Text ?: continue
                        val parsed = runCatching {
                            json.decodeFromString<WsMessage>(msg.readText())
                        }.getOrNull() ?: continue
                        if (parsed is WsMessage.PlaybackSync) {
                            runCatching { ui.onSync(parsed.state) }
                        }
                    }
                }
            }
        }.start(wait = false)
    }

    fun stop() {
        engine?.stop(500, 1000)
        engine = null
    }

    private fun ApplicationCall.hasToken(): Boolean =
        request.queryParameters["t"] == token || request.headers["X-Token"] == token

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
        private const val LIKED_ID: String = "liked"
    }
}
