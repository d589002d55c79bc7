/*
 * Wraps four read-only YouTube Data API v3 listing calls (video search, the user's playlists,
 * liked videos and the contents of one playlist) and turns their JSON replies into Video, Playlist
 * and LikedVideos values. Each public method only sets query parameters. The private get builds
 * the URL, picks Bearer-token or API-key auth for that call, runs the request and returns the
 * parsed root object, or throws YouTubeException. items, toVideo, str and thumb then read fields
 * from that object. No state is kept between calls beyond the injected client, auth manager and
 * signature.
 */
package com.melravia.karaoke.youtube

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * YouTube Data API v3 client.
 *
 * Authenticates with either an OAuth Bearer token (when signed in) or an
 * API key. On the API-key path the app's package name and signing-cert
 * SHA-1 are sent along with the request.
 */
class YouTubeClient(
    private val http: OkHttpClient,
    private val auth: AuthManager,
    private val signature: AppSignature,
) {

    /**
     * Search hits keep the video id under id.videoId. Items without it are dropped by mapNotNull,
     * so the result can hold fewer than 25 videos.
     */
    suspend fun search(text: String, mode: SearchMode): List<Video> {
        val body = get("search") {
            addQueryParameter("part", "snippet")
            addQueryParameter("type", "video")
            addQueryParameter("videoEmbeddable", "true")
            addQueryParameter("maxResults", "25")
            addQueryParameter("q", QueryBuilder.build(text, mode))
        }
        return items(body).mapNotNull { item ->
            val id = item["id"]?.jsonObject?.get("videoId")?.jsonPrimitive?.content
                ?: return@mapNotNull null
            item.toVideo(id)
        }
    }

    /**
     * Only the first page of up to 50 playlists is read, because no page token is sent. A missing
     * snippet throws, and a missing item count becomes 0.
     */
    suspend fun myPlaylists(): List<Playlist> {
        val body = get("playlists") {
            addQueryParameter("part", "snippet,contentDetails")
            addQueryParameter("mine", "true")
            addQueryParameter("maxResults", "50")
        }
        return items(body).map { item ->
            val snippet = item["snippet"]!!.jsonObject
            Playlist(
                id = item.str("id"),
                title = snippet.str("title"),
                thumbnail = snippet.thumb(),
                count = item["contentDetails"]?.jsonObject?.get("itemCount")?.jsonPrimitive?.int ?: 0,
            )
        }
    }

    /**
     * total comes from pageInfo and can exceed the videos read. For example, 120 liked videos give
     * total 120 but only 50 entries.
     */
    suspend fun likedVideos(): LikedVideos {
        val body = get("videos") {
            addQueryParameter("part", "snippet")
            addQueryParameter("myRating", "like")
            addQueryParameter("maxResults", "50")
        }
        val total = body["pageInfo"]?.jsonObject?.get("totalResults")?.jsonPrimitive?.int ?: 0
        val videos = items(body).map { item -> item.toVideo(item.str("id")) }
        return LikedVideos(total, videos)
    }

    /**
     * Here the video id sits under snippet.resourceId, not under id. Entries that lack it are
     * skipped.
     */
    suspend fun playlistItems(playlistId: String): List<Video> {
        val body = get("playlistItems") {
            addQueryParameter("part", "snippet")
            addQueryParameter("playlistId", playlistId)
            addQueryParameter("maxResults", "50")
        }
        return items(body).mapNotNull { item ->
            val videoId = item["snippet"]?.jsonObject
                ?.get("resourceId")?.jsonObject
                ?.get("videoId")?.jsonPrimitive?.content
                ?: return@mapNotNull null
            item.toVideo(videoId)
        }
    }

    private suspend fun get(path: String, params: HttpUrl.Builder.() -> Unit): JsonObject {
        // A null token selects the API-key path for the whole request.
        val bearer = auth.token()
        val key = "YOUR_YOUTUBE_API_KEY"
        if (bearer == null && key.isBlank()) {
            throw YouTubeException("ยังไม่ได้ตั้งค่า YOUTUBE_API_KEY — ดูวิธีใน README")
        }

        val url = ("https://www.googleapis.com/youtube/v3/" + path).toHttpUrl().newBuilder().apply {
            params()
            // The key is appended after the caller's parameters and only when there is no Bearer
            // token.
            if (bearer == null) addQueryParameter("key", key)
        }.build()

        val request = Request.Builder()
            .url(url)
            .apply {
                if (bearer != null) {
                    header("Authorization", "Bearer $bearer")
                } else {
                    // API-key path: identify the calling app by package name
                    // and signing certificate.
                    header("X-Android-Package", signature.packageName)
                    header("X-Android-Cert", signature.sha1)
                }
            }
            .build()

        // execute blocks, so the call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            http.newCall(request).execute().use { resp ->
                // An error page that is not JSON still ends as YouTubeException with the status.
                val json = runCatching { Json.parseToJsonElement(resp.body!!.string()).jsonObject }
                    .getOrElse { if (resp.isSuccessful) throw it else JsonObject(emptyMap()) }
                // The message comes from error.message when present. Otherwise it is, for example,
                // "HTTP 403". A body that fails to parse on a successful reply rethrows the parse
                // error instead.
                if (!resp.isSuccessful) {
                    val msg = json["error"]?.jsonObject?.get("message")?.jsonPrimitive?.content
                    throw YouTubeException(msg ?: "HTTP ${resp.code}")
                }
                json
            }
        }
    }

    /**
     * A missing items array gives an empty list. A non-object element throws.
     */
    private fun items(json: JsonObject): List<JsonObject> =
        json["items"]?.jsonArray?.map { it.jsonObject } ?: emptyList()

    /**
     * snippet is required. A missing channelTitle becomes empty, and the title is HTML-unescaped.
     */
    private fun JsonObject.toVideo(id: String): Video {
        val snippet = this["snippet"]!!.jsonObject
        return Video(
            videoId = id,
            title = snippet.str("title").unescapeHtml(),
            channel = snippet["channelTitle"]?.jsonPrimitive?.content.orEmpty(),
            thumbnail = snippet.thumb(),
        )
    }

    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

    /**
     * Prefers the medium thumbnail over the default one, giving an empty string when neither
     * exists.
     */
    private fun JsonObject.thumb(): String =
        this["thumbnails"]?.jsonObject
            ?.let { it["medium"] ?: it["default"] }
            ?.let { it.jsonObject["url"]!!.jsonPrimitive.content }
            .orEmpty()

    /**
     * Only these five entities are decoded; any others stay as written.
     */
    private fun String.unescapeHtml() = replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
}
