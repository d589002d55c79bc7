/*
 * Keeps the play queue as an immutable QueueState in a StateFlow and offers one method per user
 * action. Each method builds a new state inside update, which reruns its lambda if another thread
 * changed the value first, so calls from the UI and the server cannot overwrite each other. Player
 * transport commands travel on a separate SharedFlow that the Player collects.
 */
package com.melravia.karaoke.queue

import com.melravia.karaoke.youtube.Video
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The play queue, shared by the TV UI and the remote server's threads: every change is one atomic
 * update of [state]. Unknown ids change nothing.
 */
class QueueManager {
    private val _state = MutableStateFlow(QueueState())
    val state: StateFlow<QueueState> = _state

    /**
     * With no replay, a command emitted while nothing collects is dropped; the extra buffer lets
     * tryEmit succeed without suspending while a collector lags.
     */
    private val _commands = MutableSharedFlow<PlayerCommand>(extraBufferCapacity = 8)
    val commands: SharedFlow<PlayerCommand> = _commands

    /** Appends to the end; plays at once when nothing is playing. */
    fun add(video: Video, requestedBy: String = "") = enqueue(QueueItem(video, requestedBy), atEnd = true)

    /** Puts the song first in line; plays at once when nothing is playing. */
    fun queueNext(video: Video) = enqueue(QueueItem(video), atEnd = false)

    private fun enqueue(item: QueueItem, atEnd: Boolean) = _state.update { s ->
        when {
            // An empty current slot wins over atEnd, so add and queueNext both start the song at
            // once and leave upcoming unchanged.
            s.current == null -> s.copy(current = item)
            atEnd -> s.copy(upcoming = s.upcoming + item)
            else -> s.copy(upcoming = listOf(item) + s.upcoming)
        }
    }

    /** Takes the item out of the upcoming list and makes it the current song. */
    fun playNow(id: String) = _state.update { s ->
        val item = s.upcoming.firstOrNull { it.id == id } ?: return@update s
        // A fresh state is built, so the song that was current is dropped rather than put back in
        // line.
        QueueState(current = item, upcoming = s.upcoming - item)
    }

    /** Moves the item to index [to] of the upcoming list, clamped to the list. */
    fun move(id: String, to: Int) = _state.update { s ->
        val from = s.upcoming.indexOfFirst { it.id == id }
        // An unknown id returns the same state object, so nothing changes.
        if (from < 0) return@update s
        val list = s.upcoming.toMutableList()
        val item = list.removeAt(from)
        // The clamp happens after removal, so list.size means "last". Example: [a,b,c,d], move b
        // to 99 → [a,c,d], 99 clamped to 3 → [a,c,d,b].
        list.add(to.coerceIn(0, list.size), item)
        s.copy(upcoming = list)
    }

    /**
     * Only the upcoming list is filtered; the current song cannot be removed here.
     */
    fun remove(id: String) = _state.update { s -> s.copy(upcoming = s.upcoming.filterNot { it.id == id }) }

    /** The first upcoming song becomes current; with none left nothing plays. */
    fun next() = _state.update { s -> QueueState(s.upcoming.firstOrNull(), s.upcoming.drop(1)) }

    fun command(cmd: PlayerCommand) {
        // The result of tryEmit is ignored; if the buffer is full the command is dropped instead
        // of blocking the caller's thread.
        _commands.tryEmit(cmd)
    }
}
