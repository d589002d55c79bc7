/*
 * Streams each queue state as JSON text over a WebSocket until the client disconnects.
 */
package com.melravia.karaoke.remote

import com.melravia.karaoke.queue.QueueState
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import kotlinx.coroutines.launch

internal suspend fun DefaultWebSocketServerSession.queueSocket(remote: RemoteServer) {
    // A wrong or missing t token returns at once, ending the session with nothing sent.
    if (call.request.queryParameters["t"] != remote.token) return
    // Push every queue state to the client while the socket is open.
    val pusher = launch {
        remote.queue.state.collect { state ->
            send(Frame.Text(remote.json.encodeToString(QueueState.serializer(), state)))
        }
    }
    try {
        // drain incoming frames until the client closes; the contents are ignored
        for (frame in incoming) {}
    } finally {
        // Stop collecting once the client leaves or the receive loop fails.
        pusher.cancel()
    }
}
