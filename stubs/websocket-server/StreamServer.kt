// Stand-in for the streaming server that a recorder with `wsUrl` sends its audio to: a WebSocket
// server on 127.0.0.1 (on OkHttp's MockWebServer) that keeps every frame it receives, in order.
// It compiles with the tests and the example only.
package stubs.websocket

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString

class StreamServer {
    private val server = MockWebServer()
    @Volatile private var current: WebSocket? = null

    /** What the clients sent: a String for a text frame, a ByteArray for a binary frame. */
    val received = CopyOnWriteArrayList<Any>()

    /** How many WebSocket connections have been opened so far. */
    @Volatile var connections = 0
        private set

    val texts: List<String> get() = received.filterIsInstance<String>()
    val binaryFrames: List<ByteArray> get() = received.filterIsInstance<ByteArray>()

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            current = webSocket
            connections += 1
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            received.add(bytes.toByteArray())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    /** Listens on 127.0.0.1 at a free port; every request is upgraded to a WebSocket. */
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun url(): String = "ws://127.0.0.1:${server.port}/"

    /** Closes the open connection from the server side (1001, going away). */
    fun dropConnection() {
        current?.close(1001, "dropped by server")
        current = null
    }

    fun shutdown() {
        server.shutdown()
    }
}
