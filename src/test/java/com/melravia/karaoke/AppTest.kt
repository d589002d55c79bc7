/*
 * Base for tests that run the whole app. Before each test the karaoke.google property points at a
 * fresh MockWebServer and MainActivity is launched, so the real httpClient sends Google traffic
 * there. The helpers call the remote server over loopback HTTP with the token the app stored. The
 * property must be set before launch because the activity builds its client in onCreate.
 */
package com.melravia.karaoke

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melravia.karaoke.queue.QueueState
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** Starts MainActivity as the launcher does, with Google's hosts answered by [google] (karaoke.google). */
abstract class AppTest {
    @get:Rule val google = MockWebServer()
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    val http = OkHttpClient()
    /**
     * Read fresh on each use from the app's "remote" preferences; !! fails the test if no token
     * was stored.
     */
    val token: String get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("remote", Context.MODE_PRIVATE).getString("token", null)!!

    @Before fun launch() {
        // Set before launch, since httpClient reads the property only when the activity creates
        // it.
        System.setProperty("karaoke.google", google.url("/").toString())
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun close() = scenario.close()

    /** Calls the remote API on 127.0.0.1:8080; returns status and body. */
    fun api(method: String, path: String, json: String? = null, t: String? = token): Pair<Int, String> {
        val body = json?.toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("http://127.0.0.1:8080$path").method(method, body)
        t?.let { req.header("X-Token", it) }
        // The body is read inside use, so the response is closed before returning.
        return http.newCall(req.build()).execute().use { it.code to it.body!!.string() }
    }

    /**
     * Each id is posted separately: on an empty queue the first becomes current and the rest
     * follow in upcoming in order.
     */
    fun add(vararg ids: String) = ids.forEach { api("POST", "/api/queue", """{"video":${video(it)},"name":"Nok"}""") }
    fun state(): QueueState = Json.decodeFromString(api("GET", "/api/state").second)
    fun upcoming() = state().upcoming.map { it.video.videoId }

    companion object {
        /**
         * Builds Video JSON with an empty thumbnail.
         */
        fun video(id: String) = """{"videoId":"$id","title":"Song $id","channel":"Ch $id","thumbnail":""}"""
        /** A YouTube search answer with one item per id. */
        fun found(vararg ids: String) = MockResponse().setBody(ids.joinToString(",", """{"items":[""", "]}") {
            """{"id":{"videoId":"$it"},"snippet":{"title":"Song $it","channelTitle":"Ch $it"}}"""
        })
    }
}
