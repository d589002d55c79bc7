/*
 * Draws the queue of upcoming songs as a scrollable list of focusable rows, or a short hint when
 * nothing is queued. The list is built from the QueueState snapshot passed in, while each row's
 * buttons call QueueManager with that row's item id. Before play or remove, focus is moved off the
 * row.
 */
package com.melravia.karaoke.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melravia.karaoke.queue.QueueManager
import com.melravia.karaoke.queue.QueueState

/**
 * รายการคิวที่รอเล่น แต่ละแถวมีปุ่มเล่นทันที/เลื่อนขึ้น/เลื่อนลง/ลบ; ถ้าคิวว่างจะแสดงคำแนะนำแทน
 */
@Composable
fun QueuePanel(queue: QueueManager, state: QueueState, modifier: Modifier = Modifier) {
    // Read once during composition so the click lambdas below can hand it to leaveRow later.
    val focus = LocalFocusManager.current
    if (state.upcoming.isEmpty()) {
        Column(modifier.padding(top = 24.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("คิวว่าง", color = Palette.text, fontSize = 18.sp)
            Hint(listOf("ไปที่แท็บ ค้นหา เพื่อเพิ่มเพลง", "หรือสแกน QR ด้วยมือถือ"))
        }
        // The early return means the hint and the list are never shown together.
        return
    }
    LazyColumn(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val upcoming = state.upcoming
        // Rows are keyed by item id so a row keeps its identity when move reorders the list;
        // LazyColumn throws if two items share a key.
        items(
            count = upcoming.size,
            key = { upcoming[it].id },
        ) { idx ->
            val item = upcoming[idx]
            FocusRow(null, Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows a 1-based position, so idx 0 displays "1".
                    Text("${idx + 1}", color = Palette.muted, fontSize = 16.sp, modifier = Modifier.width(26.dp))
                    Thumb(item.video.thumbnail, 72.dp)
                    Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                        Text(item.video.title, color = Palette.text, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // Shows who requested the song, falling back to the channel when
                        // requestedBy is empty or only whitespace.
                        Text(item.requestedBy.ifBlank { item.video.channel }, color = Palette.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        TvButton("▶", { leaveRow(focus); queue.playNow(item.id) }, compact = true)
                        // The target is one slot earlier, so idx 2 moves to 1; the button is
                        // disabled on the first row, so -1 is never sent.
                        TvButton("↑", { queue.move(item.id, idx - 1) }, compact = true, enabled = idx > 0)
                        // Disabled on the last row, so with 3 items (lastIndex 2) the target never
                        // goes past 2.
                        TvButton("↓", { queue.move(item.id, idx + 1) }, compact = true, enabled = idx < state.upcoming.lastIndex)
                        TvButton("✕", { leaveRow(focus); queue.remove(item.id) }, compact = true)
                    }
                }
            }
        }
        // Adds 80 dp of empty space after the last row.
        item { Spacer(Modifier.height(80.dp)) }
    }
}

// โฟกัสไม่ค้าง (stuck) ที่ปุ่มที่ถูกซ่อน
private fun leaveRow(focus: FocusManager) {
    // Tries downward first and moves up only when nothing below can take focus, as happens on the
    // bottom row.
    if (!focus.moveFocus(FocusDirection.Down)) focus.moveFocus(FocusDirection.Up)
}
