package com.melravia.karaoke.remote

import com.melravia.karaoke.AppTest
import com.melravia.karaoke.queue.QueueState
import com.melravia.karaoke.youtube.Playlist
import com.melravia.karaoke.youtube.Video
import kotlinx.serialization.json.Json
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteServerTest : AppTest() {
    private fun queueOf(body: String): QueueState = Json.decodeFromString(body)
    private fun QueueState.ids() = upcoming.map { it.video.videoId }

    @Test fun requestsWithoutTheTokenGet401() {
        // No token gives 401 with a JSON error body.
        val (code, body) = api("GET", "/api/state", t = null)
        assertEquals(401, code)
        assertEquals("""{"error":"สแกน QR บนทีวีใหม่อีกครั้ง"}""", body)
        assertEquals(401, api("GET", "/api/state", t = "wrong").first)
        // The token is also accepted as the t query parameter instead of the header.
        assertEquals(200, api("GET", "/api/state?t=$token", t = null).first)
    }

    @Test fun queueCallsChangeTheStateAndAnswerIt() {
        // A POST to the queue answers with the whole new state; on an empty queue the song becomes
        // current.
        val added = queueOf(api("POST", "/api/queue", """{"video":${video("a")},"name":"Nok"}""").second)
        assertEquals("Nok", added.current?.requestedBy)
        add("b", "c")
        // After a plays, upcoming is [b,c]; destructuring takes their item ids.
        val (b, c) = state().upcoming.map { it.id }
        // c moved to 0 → [c,b]; deleting b → [c]; play-now c → c current, upcoming empty.
        assertEquals(listOf("c", "b"), queueOf(api("POST", "/api/queue/$c/move", """{"to":0}""").second).ids())
        assertEquals(listOf("c"), queueOf(api("DELETE", "/api/queue/$b").second).ids())
        assertEquals("c", queueOf(api("POST", "/api/queue/$c/play-now", "{}").second).current?.video?.videoId)
        add("d")
        // With d the only song waiting, next makes it current.
        assertEquals("d", queueOf(api("POST", "/api/control", """{"action":"next"}""").second).current?.video?.videoId)
    }

    @Test fun unknownControlActionAnswersOnly400() {
        add("a")
        // The action is rejected before anything happens, so a still plays.
        assertEquals(400 to """{"error":"unknown action"}""", api("POST", "/api/control", """{"action":"eject"}"""))
        assertEquals("a", state().current?.video?.videoId)
    }

    @Test fun socketPushesTheQueueOnEveryChange() {
        val frames = LinkedBlockingQueue<String>()
        val ws = http.newWebSocket(Request.Builder().url("ws://127.0.0.1:8080/ws?t=$token").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(text) }
        })
        // The first frame arrives on connect with the empty state; each poll waits up to 5 s.
        assertEquals(QueueState(), queueOf(frames.poll(5, TimeUnit.SECONDS)!!))
        add("a")
        assertEquals("a", queueOf(frames.poll(5, TimeUnit.SECONDS)!!).current?.video?.videoId)
        // Code 1000 is a normal WebSocket closure.
        ws.close(1000, null)
    }

    @Test fun servesThePhonePage() {
        // The phone page itself needs no token.
        val (code, body) = api("GET", "/", t = null)
        assertEquals(200, code)
        assertTrue(body.contains("<title>รีโมทคาราโอเกะ</title>"))
    }

    @Test fun searchSkipsBlankTextAndPassesTheMode() {
        // A query of two encoded spaces is blank: an empty list comes back and Google gets no
        // request.
        assertEquals(200 to "[]", api("GET", "/api/search?q=%20%20"))
        assertEquals(0, google.requestCount)
        google.enqueue(found("a"))
        val body = api("GET", "/api/search?q=abba&mode=mv").second
        // mode=mv appends " MV" where the default search appends " karaoke".
        assertEquals("abba MV", google.takeRequest().requestUrl!!.queryParameter("q"))
        assertEquals(listOf(Video("a", "Song a", "Ch a", "")), Json.decodeFromString<List<Video>>(body))
    }

    @Test fun youTubeFailureAnswers502WithItsMessage() {
        google.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":{"code":403,"message":"quotaExceeded"}}"""))
        assertEquals(502 to """{"error":"quotaExceeded"}""", api("GET", "/api/search?q=abba"))
    }

    @Test fun likedVideosComeFirstAmongThePlaylists() {
        // Nothing is signed in at this point.
        assertEquals("""{"signedIn":false}""", api("GET", "/api/me").second)
        val liked = """{"pageInfo":{"totalResults":7},"items":[{"id":"v1","snippet":{"title":"Liked",
            "channelTitle":"Ch","thumbnails":{"default":{"url":"http://i/1.jpg"}}}}]}"""
        // MockWebServer answers in request order, so the liked-videos answer is queued first,
        // matching the order in which the endpoint calls Google.
        google.enqueue(MockResponse().setBody(liked))
        google.enqueue(MockResponse().setBody("""{"items":[{"id":"PL1","snippet":{"title":"Mine"},"contentDetails":{"itemCount":3}}]}"""))
        assertEquals(
            listOf(Playlist("liked", "❤️ วิดีโอที่ชอบ", "http://i/1.jpg", 7), Playlist("PL1", "Mine", "", 3)),
            Json.decodeFromString<List<Playlist>>(api("GET", "/api/playlists").second),
        )
        // The same liked answer is queued again for the request that lists the liked playlist's
        // videos.
        google.enqueue(MockResponse().setBody(liked))
        assertEquals("v1", Json.decodeFromString<List<Video>>(api("GET", "/api/playlists/liked").second).single().videoId)
    }
}
