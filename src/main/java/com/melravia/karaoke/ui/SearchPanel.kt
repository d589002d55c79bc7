/*
 * Runs a YouTube search from a text field and a mode toggle, then lists the hits so each can be
 * added to the queue. A local search function reads the current text and mode and starts a
 * coroutine in the composition's scope. It writes the results and a status line back into state,
 * and that recomposes the list. Queue actions show the last queued title beside the mode buttons.
 */
package com.melravia.karaoke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melravia.karaoke.queue.QueueManager
import com.melravia.karaoke.youtube.SearchMode
import com.melravia.karaoke.youtube.Video
import com.melravia.karaoke.youtube.YouTubeClient
import kotlinx.coroutines.launch

/**
 * Panel for searching YouTube and adding results to the queue.
 * Defaults to karaoke results; the mode buttons switch to plain MVs.
 */
@Composable
fun SearchPanel(youtube: YouTubeClient, queue: QueueManager, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // The query and mode use rememberSaveable, so they survive activity recreation; results,
    // status and the queued note use remember and start empty again afterwards.
    var text by rememberSaveable { mutableStateOf("") }
    var mode by rememberSaveable { mutableStateOf(SearchMode.KARAOKE) }
    var results by remember { mutableStateOf<List<Video>>(emptyList()) }
    var status by remember { mutableStateOf<String?>(null) }
    var added by remember { mutableStateOf<String?>(null) }

    fun search() {
        // A blank or whitespace-only query does nothing, so choosing a mode with an empty field
        // only changes the mode.
        if (text.isBlank()) return
        keyboard?.hide()
        status = "กำลังค้นหา…"
        // runCatching turns any error thrown by the search into the failure branch, which sets the
        // status to the exception message; a null message hides the status line.
        scope.launch {
            // On success the list is replaced and the status is cleared, or set to a not-found
            // message when the list is empty; until then the earlier results stay visible under
            // the progress message.
            runCatching { youtube.search(text, mode) }
                .onSuccess { results = it; status = if (it.isEmpty()) "ไม่พบเพลง" else null }
                .onFailure { status = it.message }
        }
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = text, onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("ค้นหาเพลง") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Palette.text, unfocusedTextColor = Palette.text,
                    focusedBorderColor = Palette.focus, unfocusedBorderColor = Palette.surface,
                ),
            )
            TvButton(text = "ค้นหา", onClick = { search() }, selected = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The mode is set before search() is called because search reads mode at call time, so
            // the query runs with the newly chosen mode.
            TvButton(if (mode == SearchMode.KARAOKE) "● คาราโอเกะ" else "คาราโอเกะ", onClick = {
                mode = SearchMode.KARAOKE; search()
            }, selected = mode == SearchMode.KARAOKE)
            TvButton(if (mode == SearchMode.MV) "● MV" else "MV", onClick = {
                mode = SearchMode.MV; search()
            }, selected = mode == SearchMode.MV)
            // Shows only the most recent queued title, with ＋ for append and ≫ for play-next;
            // nothing in this panel clears it.
            added?.let { Text(it, color = Palette.accent, fontSize = 14.sp, modifier = Modifier.padding(start = 8.dp, top = 6.dp)) }
        }
        // A null status hides this line, so text appears only while searching, when there are no
        // hits, or on an error with a message.
        status?.let { Text(it, color = Palette.muted, fontSize = 14.sp) }

        LazyColumn(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Lazy list keys must be unique, so a result list holding two videos with the same
            // videoId would fail here.
            items(results, key = { it.videoId }) { video ->
                VideoItem(
                    video = video,
                    onQueue = { queue.add(video); added = "＋ ${video.title}" },
                    onQueueNext = { queue.queueNext(video); added = "≫ ${video.title}" },
                )
            }
        }
    }
}
