/*
 * Streams recorded PCM over one OkHttp WebSocket to wsUrlValue. connectWs opens the socket, the
 * listener marks it open or lost, and sendWsBinaryFromByteArray sends a JSON format announcement
 * and then raw frames while it is open. A lost connection is retried on the main-thread Handler
 * with doubling back-off, or at once when the network returns, but only while isRecording is set.
 * connectWs, closeWs and the listener callbacks share one lock and compare sockets against ws, so
 * events from a replaced socket are ignored.
 */
package uts.sdk.modules.dhRecorder

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.Date
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * WebSocket 推流：录音帧以二进制帧发往 wsUrl，首帧前先发一条描述音频格式的 JSON 文本帧
 */

// 推流地址（start() 从 options.wsUrl 保存；为空则不连接）
var wsUrlValue = ""
// 当前连接；录音线程读取，OkHttp 线程与主线程改写
@Volatile var ws: WebSocket? = null
/**
 * Set only in onWsOpened, so frames are skipped until the handshake completes.
 */
@Volatile var wsOpen = false
// 本次连接是否已发送格式声明帧
@Volatile var wsStartSent = false
// 断线重连状态（退避计时在 handlerRef 上）
@Volatile var wsReconnectAttempts = 0
/**
 * Time of the first loss since the last open; 0 means connected or never lost. It is used to log
 * how long the outage lasted.
 */
@Volatile var wsDisconnectedAtMs: Number = 0
@Volatile var wsReconnectScheduled = false
// 网络恢复监听（首次 start() 时注册）
var netCallbackRef: NetAvailableCallback? = null
// 主线程 Handler：重连退避与诊断定时器
var handlerRef: Handler? = null
// 推流诊断：上一条日志以来的帧数与字节数（录音线程累加）
@Volatile var diagFrameCount = 0
@Volatile var diagFrameBytes: Long = 0
// The aggregation buffer, the JS liveness time and the cumulative counters are only reset by
// start() and stop(); no path fills or reads them.
var pendingItems = UTSArray<WsPayloadItem>()
var flushScheduled = false
var flushRunnable: Runnable? = null
var lastJsAliveMs: Number = 0
var cumWsMessageCount = 0
var cumDispatchSingle = 0
var cumDispatchBatchItems = 0
var cumDispatchBatchCalls = 0
var cumDroppedByCap = 0

// Back-off: 1 s, doubled per failed attempt, at most 30 s; the diagnostic line every 5 s.
private const val WS_RECONNECT_BASE_MS = 1000L
private const val WS_RECONNECT_MAX_MS = 30000L
private const val DIAG_INTERVAL_MS = 5000L

/**
 * 聚合缓冲中的一条消息（无路径生成）
 */
class WsPayloadItem

/**
 * One client, created on first use and shared by every reconnect.
 */
private val wsClient: OkHttpClient by lazy { OkHttpClient() }

private val wsReconnectRunnable = Runnable {
	// Cleared first so that a loss during this connect can schedule the next retry.
	wsReconnectScheduled = false
	if (isRecording && ws == null) connectWs()
}

private val diagRunnable: Runnable = object : Runnable {
	override fun run() {
		val frames = diagFrameCount
		val bytes = diagFrameBytes
		diagFrameCount = 0
		diagFrameBytes = 0
		console.log("[dh-recorder] 推流诊断: ${DIAG_INTERVAL_MS}ms 内 ${frames} 帧, ${bytes} 字节, 连接=${wsOpen}")
		// Posts itself again every 5 s while recording; stopDiagnosticTimer removes the pending
		// post.
		if (isRecording) mainHandler().postDelayed(this, DIAG_INTERVAL_MS)
	}
}

/**
 * The Handler is kept in handlerRef. closeWs and stopDiagnosticTimer remove posts through it and
 * skip removal while it is still null.
 */
private fun mainHandler(): Handler {
	if (handlerRef == null) handlerRef = Handler(Looper.getMainLooper())
	return handlerRef!!
}

/**
 * 建立连接（替换残留的旧连接）；wsUrl 为空时不连接
 */
@Synchronized
fun connectWs() {
	// The old socket is cancelled. ws is nulled first, so the old socket's later callbacks do not
	// match and are ignored.
	ws?.let { old ->
		ws = null
		try { old.cancel() } catch (ignored: Throwable) {}
	}
	wsOpen = false
	wsStartSent = false
	// With an empty URL the state is cleared and nothing connects. No retry follows, because
	// onWsLost never runs.
	if (wsUrlValue.length == 0) return
	try {
		val request = Request.Builder().url(wsUrlValue).build()
		// 持锁赋值：监听回调同样持锁，因此总能认出当前连接
		ws = wsClient.newWebSocket(request, RecorderWsListener())
	} catch (e: Throwable) {
		console.log("[dh-recorder] WebSocket 连接失败:", e)
	}
}

/**
 * 正常关闭连接（1000），并取消待执行的重连
 */
@Synchronized
fun closeWs() {
	// A retry left pending would reconnect if recording were running again when it fires, since it
	// checks only isRecording and ws.
	handlerRef?.removeCallbacks(wsReconnectRunnable)
	wsReconnectScheduled = false
	val w = ws ?: return
	ws = null
	wsOpen = false
	wsStartSent = false
	// Code 1000 is a normal closure. Later callbacks for this socket no longer match ws, so no
	// retry is scheduled.
	try { w.close(1000, "stop") } catch (ignored: Throwable) {}
}

/**
 * 连接打开时发送一帧 PCM；本次连接的首帧前先发格式声明（录音线程调用）
 */
fun sendWsBinaryFromByteArray(bytes: ByteArray, length: Int) {
	val w = ws
	// ws is read once. Frames arriving before the open or after a loss are dropped, not queued.
	if (w == null || !wsOpen || length <= 0) return
	// Runs once per connection. Each reconnect clears wsStartSent, so the server gets the format
	// again before the next audio frame.
	if (!wsStartSent) {
		val announce = JSONObject()
		announce.put("type", "start")
		announce.put("sampleRate", sampleRateValue)
		announce.put("channels", channelsValue)
		announce.put("bitsPerSample", bitsPerSampleValue)
		announce.put("format", recordFormat)
		w.send(announce.toString())
		wsStartSent = true
	}
	w.send(bytes.toByteString(0, length))
}

fun startDiagnosticTimer() {
	// Any pending post is removed first, so a restart never runs two timers.
	stopDiagnosticTimer()
	diagFrameCount = 0
	diagFrameBytes = 0
	mainHandler().postDelayed(diagRunnable, DIAG_INTERVAL_MS)
}

fun stopDiagnosticTimer() {
	handlerRef?.removeCallbacks(diagRunnable)
}

@Synchronized
private fun onWsOpened(webSocket: WebSocket) {
	// Events from a socket that has been replaced or closed are ignored.
	if (webSocket !== ws) return
	if (wsDisconnectedAtMs > 0) {
		console.log("[dh-recorder] WebSocket 已重连，断开", Date.now() - wsDisconnectedAtMs, "ms")
		wsDisconnectedAtMs = 0
	}
	// The back-off starts again at 1 s after each successful open.
	wsReconnectAttempts = 0
	wsOpen = true
}

/**
 * 连接断开：按退避时间重连（到时仍在录音才连接；连接可能在 isRecording 置位前就已失败）
 */
@Synchronized
private fun onWsLost(webSocket: WebSocket, reason: String) {
	if (webSocket !== ws) return
	ws = null
	wsOpen = false
	wsStartSent = false
	// Keeps the first loss time across failed retries, so the reconnect log reports the whole
	// outage.
	if (wsDisconnectedAtMs <= 0) wsDisconnectedAtMs = Date.now()
	// A retry that is already pending is not scheduled twice.
	if (wsReconnectScheduled) return
	// The shift is capped at 5. Attempts 0 to 4 wait 1, 2, 4, 8 and 16 s; from attempt 5 the wait
	// would be 32 s and is clamped to 30 s.
	val delay = Math.min(WS_RECONNECT_BASE_MS shl Math.min(wsReconnectAttempts, 5), WS_RECONNECT_MAX_MS)
	wsReconnectAttempts += 1
	wsReconnectScheduled = true
	console.log("[dh-recorder] WebSocket 断开(${reason})，${delay}ms 后第 ${wsReconnectAttempts} 次重连")
	mainHandler().postDelayed(wsReconnectRunnable, delay)
}

private class RecorderWsListener : WebSocketListener() {
	override fun onOpen(webSocket: WebSocket, response: Response) {
		onWsOpened(webSocket)
	}

	override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
		// Answers the server's close handshake, then treats the connection as lost so that it is
		// retried.
		webSocket.close(1000, null)
		onWsLost(webSocket, "closing ${code}")
	}

	override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
		onWsLost(webSocket, t.toString())
	}
}

/**
 * 网络恢复时立即重连（不等退避）
 */
class NetAvailableCallback : ConnectivityManager.NetworkCallback() {
	override fun onAvailable(network: Network) {
		mainHandler().post {
			// Runs only while recording, disconnected and with a URL set. The pending back-off is
			// removed, so this connect replaces the scheduled one.
			if (isRecording && ws == null && wsUrlValue.length > 0) {
				handlerRef?.removeCallbacks(wsReconnectRunnable)
				wsReconnectScheduled = false
				connectWs()
			}
		}
	}
}
