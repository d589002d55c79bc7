/*
 * Draws one search result as a single focusable row: a thumbnail, the title and channel, and two
 * compact buttons. The caller supplies both button callbacks, so this composable never touches the
 * queue itself. The title may wrap to two lines and the channel to one, both cut with an ellipsis.
 */
package com.melravia.karaoke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melravia.karaoke.youtube.Video

/** One search result: ＋ adds it to the end of the queue, ≫ puts it next in line. */
@Composable
fun VideoItem(video: Video, onQueue: () -> Unit, onQueueNext: () -> Unit) {
    FocusRow(null, Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Thumb(video.thumbnail, 96.dp)
            // weight(1f) gives the text all leftover width, so the buttons stay at the right edge.
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(video.title, color = Palette.text, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(video.channel, color = Palette.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The ＋ then ≫ order in every row is what tests rely on when indexing buttons by
                // row.
                TvButton("＋", onQueue, compact = true)
                TvButton("≫", onQueueNext, compact = true)
            }
        }
    }
}
