package com.elmevex.royalq.websocket

import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Base listener of the app's sockets. When the server starts closing, the close is answered,
 * so the socket finishes and onClosed is called.
 */
open class WebSocketHandler : WebSocketListener() {

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }
}
