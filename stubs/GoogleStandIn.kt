// Stand-in for Google's servers, which can't be reached here: the OAuth 2.0 device flow
// (/device/code, /token, and a /device page where a person allows or denies a code) and the
// YouTube Data API v3 paths that YouTubeClient calls, answered from stubs/catalogue.json.
// Not part of the app: only the start command (README) compiles it, with the TV stand-in.
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

@Serializable class CatalogueVideo(val id: String, val title: String, val channel: String)
@Serializable class CataloguePlaylist(val id: String, val title: String, val videos: List<String>)
@Serializable class Catalogue(val videos: List<CatalogueVideo>, val playlists: List<CataloguePlaylist>, val liked: List<String>)

class GoogleStandIn(catalogueFile: File) {
    private val catalogue = Json.decodeFromString<Catalogue>(catalogueFile.readText())
    private val byId = catalogue.videos.associateBy { it.id }

    /** A device code waiting for a person's answer on /device: null = not yet, true = allowed. */
    private class Grant(val userCode: String, val expiresAt: Long) { @Volatile var allowed: Boolean? = null }
    private val grants = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap.newKeySet<String>()
    private val accessTokens = ConcurrentHashMap<String, Long>()

    fun start(port: Int): ApplicationEngine = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        routing {
            // Unlike Google's endpoint, which requires a client_id and scope, this one reads no
            // form fields and issues a code to any caller.
            post("/device/code") {
                val deviceCode = UUID.randomUUID().toString()
                val userCode = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ".random() }.joinToString("").chunked(4).joinToString("-")
                grants[deviceCode] = Grant(userCode, now() + CODE_LIFE_S * 1000)
                val origin = call.request.origin
                call.json(obj(
                    "device_code" to deviceCode, "user_code" to userCode, "expires_in" to CODE_LIFE_S, "interval" to 3,
                    "verification_url" to "${origin.scheme}://${origin.serverHost}:${origin.serverPort}/device",
                ))
            }
            get("/device") { call.respondText(devicePage(null), ContentType.Text.Html) }
            post("/device") {
                val form = call.receiveParameters()
                val code = form["user_code"].orEmpty().trim().uppercase()
                val grant = grants.values.firstOrNull { it.userCode == code && it.expiresAt > now() && it.allowed == null }
                grant?.allowed = form["answer"] == "allow"
                val note = when (grant?.allowed) { null -> "ไม่พบรหัสนี้ หรือรหัสหมดอายุแล้ว"; true -> "อนุญาตแล้ว กลับไปที่ทีวีได้เลย"; false -> "ปฏิเสธแล้ว" }
                call.respondText(devicePage(note), ContentType.Text.Html)
            }
            post("/token") {
                // No client_id or client_secret is checked here, though Google requires them on
                // both grant types.
                val form = call.receiveParameters()
                when (form["grant_type"]) {
                    "urn:ietf:params:oauth:grant-type:device_code" -> {
                        val deviceCode = form["device_code"].orEmpty()
                        val grant = grants[deviceCode]
                        when {
                            grant == null -> call.oauthError("invalid_grant", HttpStatusCode.BadRequest)
                            grant.expiresAt <= now() -> call.oauthError("expired_token", HttpStatusCode.BadRequest)
                            grant.allowed == null -> call.oauthError("authorization_pending", HttpStatusCode(428, "Precondition Required"))
                            grant.allowed == false -> { grants.remove(deviceCode); call.oauthError("access_denied", HttpStatusCode.Forbidden) }
                            else -> {
                                grants.remove(deviceCode)
                                val refresh = "1//" + UUID.randomUUID()
                                refreshTokens += refresh
                                call.json(JsonObject(accessToken() + ("refresh_token" to JsonPrimitive(refresh))))
                            }
                        }
                    }
                    "refresh_token" ->
                        if (form["refresh_token"] in refreshTokens) call.json(accessToken())
                        else call.oauthError("invalid_grant", HttpStatusCode.BadRequest)
                    else -> call.oauthError("unsupported_grant_type", HttpStatusCode.BadRequest)
                }
            }
            get("/youtube/v3/search") {
                if (!call.authorized(keyWillDo = true)) return@get
                val p = call.request.queryParameters
                val words = p["q"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
                val types = p["type"]?.split(",") ?: listOf("video", "playlist")
                val max = p["maxResults"]?.toIntOrNull()?.coerceIn(0, 50) ?: 5
                // Matching is plain: every query word must appear as a substring of the title or
                // channel, with no ranking, unlike YouTube's search.
                fun matches(vararg text: String) = words.all { w -> text.any { it.lowercase().contains(w) } }
                val videos = if ("video" in types) catalogue.videos.filter { matches(it.title, it.channel) }
                    .map { obj("id" to obj("kind" to "youtube#video", "videoId" to it.id), "snippet" to snippet(it, escape(it.title))) } else emptyList()
                val playlists = if ("playlist" in types) catalogue.playlists.filter { matches(it.title) }
                    .map { obj("id" to obj("kind" to "youtube#playlist", "playlistId" to it.id), "snippet" to obj("title" to escape(it.title))) } else emptyList()
                val items = videos + playlists
                // totalResults is the exact match count and pageToken is ignored, so no
                // nextPageToken is ever sent, whereas Google estimates the total and pages its
                // results.
                call.json(obj("pageInfo" to obj("totalResults" to items.size), "items" to JsonArray(items.take(max))))
            }
            get("/youtube/v3/playlists") {
                // Only mine=true is served; a request by id or channelId, which Google accepts,
                // gets this same error here.
                if (call.request.queryParameters["mine"] != "true") return@get call.apiError(HttpStatusCode.BadRequest, "No filter selected.")
                if (!call.authorized(keyWillDo = false)) return@get
                // All playlists come back in one page and maxResults is ignored, where Google
                // defaults to five items per page.
                call.json(obj("items" to JsonArray(catalogue.playlists.map {
                    obj("id" to it.id, "snippet" to obj("title" to it.title), "contentDetails" to obj("itemCount" to it.videos.size))
                })))
            }
            get("/youtube/v3/videos") {
                if (call.request.queryParameters["myRating"] != "like") return@get call.apiError(HttpStatusCode.BadRequest, "No filter selected.")
                if (!call.authorized(keyWillDo = false)) return@get
                val liked = catalogue.liked.mapNotNull { byId[it] }
                // The liked list likewise comes back whole, with no paging.
                call.json(obj("pageInfo" to obj("totalResults" to liked.size), "items" to JsonArray(liked.map { obj("id" to it.id, "snippet" to snippet(it)) })))
            }
            get("/youtube/v3/playlistItems") {
                if (!call.authorized(keyWillDo = true)) return@get
                val list = catalogue.playlists.firstOrNull { it.id == call.request.queryParameters["playlistId"] }
                    ?: return@get call.apiError(HttpStatusCode.NotFound, "The playlist identified with the request's playlistId parameter cannot be found.")
                // A video gone from the catalogue comes back as an item without a resourceId, as a deleted one does.
                call.json(obj("items" to JsonArray(list.videos.map { id ->
                    byId[id]?.let { obj("snippet" to JsonObject(snippet(it) + ("resourceId" to obj("kind" to "youtube#video", "videoId" to it.id)))) }
                        ?: obj("snippet" to obj("title" to "Deleted video"))
                })))
            }
        }
    }.start(wait = false)

    private fun now() = System.currentTimeMillis()

    private fun accessToken(): JsonObject {
        val token = "ya29." + UUID.randomUUID()
        accessTokens[token] = now() + TOKEN_LIFE_S * 1000
        return obj("access_token" to token, "expires_in" to TOKEN_LIFE_S, "token_type" to "Bearer")
    }

    /**
     * Whether the call may read: a valid bearer token this stand-in issued, or, where [keyWillDo]
     * (public data), an API key. Otherwise answers Google's error and returns false.
     */
    private suspend fun ApplicationCall.authorized(keyWillDo: Boolean): Boolean {
        val header = request.headers["Authorization"]
        val (status, message) = when {
            header != null && (accessTokens[header.removePrefix("Bearer ")] ?: 0) > now() -> return true
            header != null -> HttpStatusCode.Unauthorized to "Request had invalid authentication credentials."
            !keyWillDo -> HttpStatusCode.Unauthorized to "The request uses the mine parameter but is not properly authorized."
            // Any non-blank key passes here, while Google checks that the key belongs to a
            // project.
            !request.queryParameters["key"].isNullOrBlank() -> return true
            else -> HttpStatusCode.Forbidden to "The request is missing a valid API key."
        }
        apiError(status, message)
        return false
    }

    private fun snippet(v: CatalogueVideo, title: String = v.title) = obj("title" to title, "channelTitle" to v.channel)

    /** Search results carry their titles HTML-escaped, as Google sends them. */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    private suspend fun ApplicationCall.json(body: JsonElement, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(body.toString(), ContentType.Application.Json, status)

    private suspend fun ApplicationCall.oauthError(error: String, status: HttpStatusCode) = json(obj("error" to error), status)

    private suspend fun ApplicationCall.apiError(status: HttpStatusCode, message: String) =
        json(obj("error" to obj("code" to status.value, "message" to message)), status)

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
        k to when (v) { is JsonElement -> v; is Number -> JsonPrimitive(v); null -> JsonNull; else -> JsonPrimitive(v.toString()) }
    })

    private fun devicePage(note: String?) = """<!DOCTYPE html><html lang="th"><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width,initial-scale=1"><title>เชื่อมต่ออุปกรณ์</title></head>
        <body style="font-family:sans-serif;max-width:420px;margin:40px auto">
        <h1>เชื่อมต่ออุปกรณ์</h1><p>ใส่รหัสที่แสดงบนทีวี แล้วเลือกอนุญาตหรือปฏิเสธ</p>
        ${note?.let { "<p><b>$it</b></p>" } ?: ""}
        <form method="post"><input name="user_code" placeholder="XXXX-XXXX" autofocus>
        <button name="answer" value="allow">อนุญาต</button> <button name="answer" value="deny">ปฏิเสธ</button></form>
        </body></html>"""

    companion object {
        const val CODE_LIFE_S = 900
        const val TOKEN_LIFE_S = 3600
    }
}
