/*
 * Unit tests of QueueManager alone, without Android. Each builds a queue with add and reads
 * state.value directly. idOf turns a video id into the generated QueueItem id that move, playNow
 * and remove need.
 */
package com.melravia.karaoke.queue

import com.melravia.karaoke.youtube.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QueueManagerTest {
    private val q = QueueManager()
    private fun v(id: String) = Video(id, "title $id", "ch", "")
    private fun upcoming() = q.state.value.upcoming.map { it.video.videoId }
    /**
     * Finds the first upcoming match only; it throws if the video is not waiting.
     */
    private fun idOf(videoId: String) = q.state.value.upcoming.first { it.video.videoId == videoId }.id

    @Test fun firstSongStartsAtOnceThenOthersWait() {
        q.add(v("a"), "Nok")
        assertEquals("a", q.state.value.current?.video?.videoId)
        assertEquals("Nok", q.state.value.current?.requestedBy)
        q.add(v("b")); q.add(v("c"))
        assertEquals(listOf("b", "c"), upcoming())
        val empty = QueueManager()
        // queueNext on an empty queue also fills current instead of upcoming.
        empty.queueNext(v("x"))
        assertEquals("x", empty.state.value.current?.video?.videoId)
    }

    @Test fun queueNextGoesFirstInLine() {
        // a plays, b waits, and c is put before b.
        q.add(v("a")); q.add(v("b")); q.queueNext(v("c"))
        assertEquals(listOf("c", "b"), upcoming())
    }

    @Test fun moveClampsToTheList() {
        listOf("a", "b", "c", "d").forEach { q.add(v(it)) }
        // [b,c,d]: removing b gives [c,d], 99 is clamped to 2 → [c,d,b]; then d is removed from
        // index 1 → [c,b] and −5 is clamped to 0 → [d,c,b].
        q.move(idOf("b"), 99)
        assertEquals(listOf("c", "d", "b"), upcoming())
        q.move(idOf("d"), -5)
        assertEquals(listOf("d", "c", "b"), upcoming())
    }

    @Test fun playNowRemoveAndNext() {
        listOf("a", "b", "c", "d").forEach { q.add(v(it)) }
        // a was current and is dropped; c leaves upcoming, so [b,d] remains.
        q.playNow(idOf("c"))
        assertEquals("c", q.state.value.current?.video?.videoId)
        assertEquals(listOf("b", "d"), upcoming())
        q.remove(idOf("b"))
        assertEquals(listOf("d"), upcoming())
        q.next()
        assertEquals("d", q.state.value.current?.video?.videoId)
        // next() with nothing left clears current.
        q.next()
        assertNull(q.state.value.current)
        assertEquals(emptyList<String>(), upcoming())
    }

    @Test fun unknownIdChangesNothing() {
        q.add(v("a")); q.add(v("b"))
        val before = q.state.value
        q.playNow("nope"); q.move("nope", 0); q.remove("nope")
        // QueueState is a data class, so equality compares the whole state, item ids included.
        assertEquals(before, q.state.value)
    }
}
