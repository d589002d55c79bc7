/*
 * Shows a placeholder when nothing is current; otherwise one remembered WebView runs the bundled
 * player page. The page is reloaded with the video id filled in whenever the current item's id
 * changes. Queue commands are collected for the WebView's lifetime and turned into JavaScript
 * calls on the page's player object, while the page calls back through the Karaoke interface to
 * move the queue on.
 */
package com.melravia.karaoke.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.melravia.karaoke.queue.PlayerCommand
import com.melravia.karaoke.queue.QueueItem
import com.melravia.karaoke.queue.QueueManager

/**
 * Plays [current] in a WebView with the YouTube IFrame player (assets/player.html). Transport
 * commands become player calls; the page's ended event moves the queue on.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun Player(queue: QueueManager, current: QueueItem?, modifier: Modifier = Modifier) {
    // When current turns null this early return takes the WebView out of composition, so its
    // DisposableEffect destroys it and the next song builds a new one.
    if (current == null) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text("ยังไม่มีเพลง — เลือกเพลงจากแท็บ ค้นหา หรือจากมือถือ", color = Palette.muted, fontSize = 18.sp)
        }
        return
    }
    val context = LocalContext.current
    // Read once each time the player enters composition.
    val page = remember { context.assets.open("player.html").use { it.readBytes().decodeToString() } }
    val web = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // "Karaoke" is the global name the page uses to reach PlayerBridge; only its
            // @JavascriptInterface methods are visible.
            addJavascriptInterface(PlayerBridge(queue), "Karaoke")
        }
    }
    DisposableEffect(web) { onDispose { web.destroy() } }
    // Keyed on web, so one collection outlives song changes; commands emitted before it starts are
    // not replayed.
    LaunchedEffect(web) {
        queue.commands.collect { cmd ->
            val call = when (cmd) {
                PlayerCommand.PLAY -> "playVideo()"
                PlayerCommand.PAUSE -> "pauseVideo()"
                PlayerCommand.RESTART -> "seekTo(0)"
            }
            // Example: PAUSE runs "player.pauseVideo()"; the null callback discards the result.
            web.evaluateJavascript("player.$call", null)
        }
    }
    // Keyed on the item id, so a second entry of the same video still reloads the page.
    LaunchedEffect(current.id) {
        // An https base gives the embed a proper origin; the id goes in URI-encoded.
        val html = page.replace("VIDEO_ID", Uri.encode(current.video.videoId))
        web.loadDataWithBaseURL("https://localhost/", html, "text/html", "utf-8", null)
    }
    AndroidView({ web }, modifier)
}

/**
 * The page calls ended on a thread other than the UI thread; next() only updates the StateFlow,
 * which any thread may do.
 */
private class PlayerBridge(private val queue: QueueManager) {
    @JavascriptInterface
    fun ended() = queue.next()
}
