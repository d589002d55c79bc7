package com.melravia.karaoke.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Failures are caught, so a request made before tabFocus is attached never ends collection.
 */
class FocusCollector(private val scope: CoroutineScope, private val tabFocus: FocusRequester) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // requestFocus fails when the requester isn't attached; ignore that.
        runCatching { tabFocus.requestFocus() }
    }
}
