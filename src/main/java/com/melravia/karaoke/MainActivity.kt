/*
 * Wires the app together at start: one HTTP client is shared by the sign-in manager and the
 * YouTube client. A single QueueManager goes to both the remote server and the Compose screen. One
 * TvUiState is shared by the server, the screen and this activity's key handling. The server
 * starts before its URL is built for the screen and stops when the activity is destroyed, and the
 * karaoke.google property can send Google API traffic to another base URL.
 */
package com.melravia.karaoke

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.melravia.karaoke.queue.QueueManager
import com.melravia.karaoke.remote.RemoteServer
import com.melravia.karaoke.ui.KaraokeTheme
import com.melravia.karaoke.ui.MainScreen
import com.melravia.karaoke.ui.TvUiState
import com.melravia.karaoke.youtube.AppSignature
import com.melravia.karaoke.youtube.AuthManager
import com.melravia.karaoke.youtube.YouTubeClient
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import java.net.Inet4Address
import java.net.NetworkInterface

class MainActivity : ComponentActivity() {
    /**
     * Kept as a field so dispatchKeyEvent acts on the same state object that the screen and the
     * remote server observe.
     */
    private val ui = TvUiState()
    /**
     * Assigned in onCreate because the server needs this activity; onDestroy relies on onCreate
     * having run.
     */
    private lateinit var remote: RemoteServer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val http = httpClient()
        val auth = AuthManager(this, http)
        val youtube = YouTubeClient(http, auth, AppSignature(this))
        val queue = QueueManager()
        remote = RemoteServer(this, queue, youtube, auth, ui)
        // The server is listening before setContent, so the URL shown on the connect tab points at
        // a running server.
        remote.start()
        val remoteUrl = remote.remoteUrl(lanAddress())
        setContent { KaraokeTheme { MainScreen(queue, youtube, auth, ui, remoteUrl) } }
    }

    override fun onDestroy() {
        remote.stop()
        super.onDestroy()
    }

    /** Every key press counts as input; one in fullscreen only leaves it and focuses the panel. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN counts, so one press touches the input time once; its up event then
        // falls through to super.
        if (event.action == KeyEvent.ACTION_DOWN) {
            ui.touch()
            if (ui.fullscreen.value) {
                ui.setFullscreen(false)
                ui.requestPanelFocus()
                // Returning true consumes the press, so the key that brings the panel back does
                // not also move focus or click.
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}

/**
 * The app's one HTTP client. With the system property karaoke.google set (a base URL such as
 * http://127.0.0.1:8081), requests for Google's API hosts go there with the same path and query.
 */
internal fun httpClient(): OkHttpClient = OkHttpClient.Builder().apply {
    // With the property unset no interceptor is added; a value that is not a valid URL makes
    // toHttpUrl throw.
    val google = System.getProperty("karaoke.google")?.toHttpUrl() ?: return@apply
    addInterceptor { chain ->
        val url = chain.request().url
        if (url.host !in GOOGLE_HOSTS) return@addInterceptor chain.proceed(chain.request())
        val to = url.newBuilder().scheme(google.scheme).host(google.host).port(google.port).build()
        chain.proceed(chain.request().newBuilder().url(to).build())
    }
}.build()

/**
 * Hosts must match exactly; any other host passes through unchanged.
 */
private val GOOGLE_HOSTS = setOf("oauth2.googleapis.com", "www.googleapis.com")

/** The TV's address on the LAN, for the remote URL: the first site-local IPv4 address. */
private fun lanAddress(): String = NetworkInterface.getNetworkInterfaces().toList()
    .flatMap { it.inetAddresses.toList() }
    .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }?.hostAddress ?: "127.0.0.1"
