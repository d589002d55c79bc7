package com.melravia.karaoke.ui

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** Small shared TV UI state: fullscreen toggle, last input time and panel focus requests. */
class TvUiState {
    private val _fullscreen = MutableStateFlow(false)
    val fullscreen: StateFlow<Boolean> = _fullscreen
    fun setFullscreen(on: Boolean) { _fullscreen.value = on }
    fun toggleFullscreen() { _fullscreen.value = !_fullscreen.value }

    /** Epoch millis of the last user input. */
    private val _lastInput = MutableStateFlow(0L)
    /**
     * Stays 0 until the first touch().
     */
    val lastInput: StateFlow<Long> = _lastInput
    fun touch() { _lastInput.value = System.currentTimeMillis() }

    /** One-shot: asks the side panel to move focus to its tabs. */
    private val _focusPanel = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val focusPanel: SharedFlow<Unit> = _focusPanel
    /**
     * With one buffer slot and DROP_OLDEST, tryEmit never fails or suspends. Bursts collapse to
     * the newest request, and with no collector the request is lost.
     */
    fun requestPanelFocus() { _focusPanel.tryEmit(Unit) }
}
