/*
 * Tests YouTubeClient and AuthManager built the same way MainActivity builds them, with httpClient
 * redirected to a MockWebServer through the karaoke.google property. Answers are queued in the
 * order the code sends its requests, then taken back with takeRequest to check paths, queries,
 * form bodies and headers. Sign-in tests follow AuthManager's state flow through awaitState. A
 * refresh token written to the "auth" preferences first makes the clients start signed in.
 */
package com.melravia.karaoke.youtube

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melravia.karaoke.httpClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** YouTubeClient and AuthManager as MainActivity builds them, with Google answered by a MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class YouTubeTest {
    @get:Rule val google = MockWebServer()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var auth: AuthManager
    private lateinit var youtube: YouTubeClient

    /** Builds the clients; with [refreshToken] the user signed in on an earlier run. */
    private fun build(refreshToken: String? = null) {
        // commit writes synchronously, so the token is stored before AuthManager is constructed.
        refreshToken?.let { context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("refresh_token", it).commit() }
        // Set before httpClient() runs, since the interceptor is chosen when the client is built.
        System.setProperty("karaoke.google", google.url("/").toString())
        val http = httpClient()
        auth = AuthManager(context, http)
        youtube = YouTubeClient(http, auth, AppSignature(context))
    }

    private fun answer(body: String, code: Int = 200) = google.enqueue(MockResponse().setResponseCode(code).setBody(body))
    /**
     * withTimeout turns a state that never comes into a failure instead of a hang; first returns
     * at once if the current state already matches.
     */
    private fun awaitState(p: (AuthManager.State) -> Boolean) = runBlocking { withTimeout(10_000) { auth.state.first(p) } }
    private fun device(expiresIn: Int = 60, interval: Int = 0) =
        answer("""{"device_code":"dev","user_code":"AB-CD","verification_url":"http://g/device","expires_in":$expiresIn,"interval":$interval}""")

    @Test fun searchSendsTheQueryWithKeyAndAppHeadersAndUnescapesTitles() {
        build()
        // The playlist result has no videoId, so it is left out; the HTML entities in the video
        // title are decoded.
        answer("""{"items":[{"id":{"kind":"youtube#playlist","playlistId":"PL"},"snippet":{"title":"A list"}},
            {"id":{"videoId":"v1"},"snippet":{"title":"Rock &amp; Roll &#39;Live&#39;","channelTitle":"Ch","thumbnails":{"medium":{"url":"http://i/m.jpg"}}}}]}""")
        // The spaces around " rock " are trimmed and " karaoke" appended for SearchMode.KARAOKE.
        assertEquals(listOf(Video("v1", "Rock & Roll 'Live'", "Ch", "http://i/m.jpg")), runBlocking { youtube.search(" rock ", SearchMode.KARAOKE) })
        val req = google.takeRequest()
        assertEquals("/youtube/v3/search", req.requestUrl!!.encodedPath)
        assertEquals("rock karaoke", req.requestUrl!!.queryParameter("q"))
        assertEquals("YOUR_YOUTUBE_API_KEY", req.requestUrl!!.queryParameter("key"))
        // Signed-out requests identify the app by package name and certificate SHA-1 header and
        // carry no Authorization.
        assertEquals(context.packageName, req.getHeader("X-Android-Package"))
        assertEquals(AppSignature(context).sha1, req.getHeader("X-Android-Cert"))
        assertNull(req.getHeader("Authorization"))
    }

    @Test fun signedInCallsRefreshSilentlyAndCarryTheBearerToken() {
        build(refreshToken = "ref1")
        // The first answer is used by the silent token refresh, which runs before the playlists
        // request.
        answer("""{"access_token":"tok1","expires_in":3600}""")
        answer("""{"items":[{"id":"PL1","snippet":{"title":"Mine"},"contentDetails":{"itemCount":2}}]}""")
        answer("""{"pageInfo":{"totalResults":40},"items":[{"id":"v1","snippet":{"title":"Liked","channelTitle":"Ch"}}]}""")
        // The item without a resourceId is skipped, so only v2 remains.
        answer("""{"items":[{"snippet":{"title":"Deleted video"}},{"snippet":{"title":"Song","resourceId":{"videoId":"v2"}}}]}""")
        runBlocking {
            assertEquals(listOf(Playlist("PL1", "Mine", "", 2)), youtube.myPlaylists())
            // The total comes from pageInfo.totalResults (40), not from the one item returned.
            assertEquals(LikedVideos(40, listOf(Video("v1", "Liked", "Ch", ""))), youtube.likedVideos())
            assertEquals(listOf("v2"), youtube.playlistItems("PL1").map { it.videoId })
        }
        // The refresh is a form post of client id, secret, the stored refresh token and the grant
        // type, in this order.
        assertEquals("client_id=YOUR_GOOGLE_TV_CLIENT_ID&client_secret=YOUR_GOOGLE_TV_CLIENT_SECRET&refresh_token=ref1&grant_type=refresh_token",
            google.takeRequest().body.readUtf8())
        listOf("/youtube/v3/playlists", "/youtube/v3/videos", "/youtube/v3/playlistItems").forEach {
            val req = google.takeRequest()
            assertEquals(it, req.requestUrl!!.encodedPath)
            assertEquals("Bearer tok1", req.getHeader("Authorization"))
            // Signed-in calls carry the bearer token in place of the key parameter.
            assertNull(req.requestUrl!!.queryParameter("key"))
        }
        // After signOut, search goes out without an Authorization header again.
        auth.signOut()
        answer("""{"items":[]}""")
        runBlocking { youtube.search("x", SearchMode.MV) }
        assertNull(google.takeRequest().getHeader("Authorization"))
    }

    @Test fun deviceFlowShowsTheCodeAndPollsPastPendingToSignedIn() {
        build()
        device(interval = 1)
        // One pending answer with 428 and then a success means the flow polls twice before signing
        // in.
        answer("""{"error":"authorization_pending"}""", 428)
        answer("""{"access_token":"tok1","expires_in":3600,"refresh_token":"ref1"}""")
        auth.startSignIn()
        assertEquals(AuthManager.State.WaitingForUser("AB-CD", "http://g/device"), awaitState { it is AuthManager.State.WaitingForUser })
        awaitState { it == AuthManager.State.SignedIn }
        assertEquals("/device/code", google.takeRequest().path)
        // Both polls send the device code from the first answer.
        repeat(2) { assertEquals(true, google.takeRequest().body.readUtf8().contains("device_code=dev")) }
        // Signed in from now on, also for a new start of the app.
        assertEquals(AuthManager.State.SignedIn, AuthManager(context, httpClient()).state.value)
    }

    @Test fun deniedOrExpiredCodesFailAndARejectedRefreshSignsOut() {
        build()
        device()
        // An access_denied answer ends in Failed, with a message starting with the shown prefix.
        answer("""{"error":"access_denied"}""", 403)
        auth.startSignIn()
        assertEquals(true, (awaitState { it is AuthManager.State.Failed } as AuthManager.State.Failed).message.startsWith("Google ไม่อนุญาต"))
        // No poll answer is queued for this code; a lifetime of 0 still ends in the expired
        // message.
        device(expiresIn = 0)
        auth.startSignIn()
        awaitState { it == AuthManager.State.Failed("รหัสหมดอายุ ลองใหม่อีกครั้ง") }

        build(refreshToken = "revoked")
        // A refresh rejected with invalid_grant makes token() return null and sets the state to
        // SignedOut.
        answer("""{"error":"invalid_grant"}""", 400)
        assertNull(runBlocking { auth.token() })
        assertEquals(AuthManager.State.SignedOut, auth.state.value)
    }
}
