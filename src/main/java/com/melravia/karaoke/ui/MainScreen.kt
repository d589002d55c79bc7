/*
 * Lays out the TV screen and drives automatic fullscreen. Queue state, the fullscreen flag and the
 * last-input time are collected from QueueManager and TvUiState. A keyed effect restarts its
 * countdown whenever a key press moves lastInput or the current song changes. In fullscreen the
 * side panel leaves composition entirely, taking its tabs and their focus requester with it, so
 * each focusPanel event waits one frame before FocusCollector receives it.
 */
package com.melravia.karaoke.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melravia.karaoke.queue.QueueManager
import com.melravia.karaoke.youtube.AuthManager
import com.melravia.karaoke.youtube.YouTubeClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onEach

/** Idle time while a song plays before the player goes fullscreen. */
private const val FULLSCREEN_AFTER_MS = 10_000L

/** The TV screen: the player, and the side panel with its tabs unless fullscreen is on. */
@Composable
fun MainScreen(queue: QueueManager, youtube: YouTubeClient, auth: AuthManager, ui: TvUiState, remoteUrl: String) {
    val state by queue.state.collectAsState()
    val fullscreen by ui.fullscreen.collectAsState()
    val lastInput by ui.lastInput.collectAsState()
    // rememberSaveable keeps the chosen tab across activity recreation.
    var tab by rememberSaveable { mutableStateOf(Tab.QUEUE) }
    val scope = rememberCoroutineScope()
    // Attached only to the first tab, so a focus request always lands on the queue tab.
    val tabFocus = remember { FocusRequester() }
    val current = state.current

    // A request comes as fullscreen turns off: wait one frame so the tabs are back to take focus.
    LaunchedEffect(ui) { ui.focusPanel.onEach { withFrameNanos { } }.collect(FocusCollector(scope, tabFocus)) }
    // Reset when the current item's id changes, so a new song restarts the countdown; the same
    // video queued twice has two ids and counts as a new start.
    val startedAt = remember(current?.id) { System.currentTimeMillis() }
    // A change to either key cancels the pending delay and starts a new one.
    LaunchedEffect(lastInput, current?.id) {
        if (current == null) return@LaunchedEffect
        // Counts from the later of song start and last key. Example: a song starts at 0 and a key
        // is pressed at 9000 ms, so the delay is 9000 + 10000 − 9000 = 10000 and fullscreen comes
        // at 19 s. A negative delay returns at once.
        delay(maxOf(lastInput, startedAt) + FULLSCREEN_AFTER_MS - System.currentTimeMillis())
        ui.setFullscreen(true)
    }

    Row(Modifier.fillMaxSize().background(Palette.bg)) {
        Box(Modifier.weight(1f).fillMaxHeight()) {
            Player(queue, current, Modifier.fillMaxSize())
            current?.let {
                Column(
                    Modifier.align(Alignment.BottomStart).padding(24.dp)
                        .background(Palette.panel, RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    Text(it.video.title, color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A blank requester name falls back to the video's channel.
                    Text(it.requestedBy.ifBlank { it.video.channel }, color = Palette.muted, fontSize = 14.sp)
                }
            }
        }
        // The panel is removed from composition, not just hidden, so its tab state and focus
        // targets are gone while fullscreen is on.
        if (!fullscreen) {
            Column(
                Modifier.width(440.dp).fillMaxHeight().background(Palette.panel).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Tab.entries.forEach { t ->
                        val focus = if (t.ordinal == 0) Modifier.focusRequester(tabFocus) else Modifier
                        TvButton(t.label, { tab = t }, focus, selected = tab == t)
                    }
                }
                when (tab) {
                    Tab.QUEUE -> QueuePanel(queue, state)
                    Tab.SEARCH -> SearchPanel(youtube, queue)
                    Tab.ACCOUNT -> ConnectPanel(auth, remoteUrl)
                }
            }
        }
    }
}
