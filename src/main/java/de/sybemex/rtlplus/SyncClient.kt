/*
 * Keeps a WebSocket to serverUrl, sends a join for roomId when it opens, and passes each incoming
 * message's type, time and url to onRemoteEvent. Local events and navigation go out as JSON over
 * the same socket. On close or failure it reports the status and posts a reconnect on the main
 * looper with exponential backoff; reconnectNow skips that wait. disconnect() sets manuallyClosed,
 * which stops further reconnects.
 */
package de.sybemex.rtlplus

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class SyncClient(
  private val serverUrl: String,
  private val roomId: String,
  private val onRemoteEvent: (type: String, time: Double?, url: String?) -> Unit,
  private val onStatusChange: (connected: Boolean, attempt: Int) -> Unit,
) {
  /**
   * OkHttp sends a ping frame every 20 s, so a dead connection surfaces as onFailure.
   */
  private val client = OkHttpClient.Builder()
    .pingInterval(20, TimeUnit.SECONDS)
    .build()

  private var webSocket: WebSocket? = null
  private var manuallyClosed = false
  private var reconnectAttempt = 0
  private var reconnectRunnable: Runnable? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Written from OkHttp listener threads and read from main-thread runnables, so it needs volatile
   * visibility.
   */
  @Volatile
  private var isConnectingOrConnected = false

  fun connect() {
    manuallyClosed = false
    openSocket()
  }

  // Reconnect sofort anstossen, ohne den Backoff-Timer abzuwarten.
  @Synchronized
  fun reconnectNow() {
    if (manuallyClosed) return
    if (isConnectingOrConnected) return
    reconnectRunnable?.let(mainHandler::removeCallbacks)
    openSocket()
  }

  private fun openSocket() {
    // Set before the handshake finishes so reconnectNow ignores calls while a socket is still
    // opening.
    isConnectingOrConnected = true
    val request = Request.Builder().url(serverUrl).build()
    webSocket = client.newWebSocket(request, object : WebSocketListener() {
      override fun onOpen(ws: WebSocket, response: Response) {
        // Resetting on success makes the next outage start again at a 1 s delay.
        reconnectAttempt = 0
        ws.send(JSONObject().put("type", "join").put("roomId", roomId).toString())
        onStatusChange(true, 0)
      }

      override fun onMessage(ws: WebSocket, text: String) {
        val msg = JSONObject(text)
        val type = msg.optString("type")
        // time becomes null when the key is missing or holds JSON null; url is handled the same
        // way.
        val time = if (msg.has("time") && !msg.isNull("time")) msg.optDouble("time") else null
        val url = if (msg.has("url") && !msg.isNull("url")) msg.optString("url") else null
        onRemoteEvent(type, time, url)
      }

      override fun onClosed(ws: WebSocket, code: Int, reason: String) {
        isConnectingOrConnected = false
        // Reports the attempt count before scheduleReconnect increments it.
        onStatusChange(false, reconnectAttempt)
        scheduleReconnect()
      }

      override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
        isConnectingOrConnected = false
        onStatusChange(false, reconnectAttempt)
        scheduleReconnect()
      }
    })
  }

  private fun scheduleReconnect() {
    if (manuallyClosed) return
    reconnectRunnable?.let(mainHandler::removeCallbacks)
    // Exponentieller Backoff, hoechstens 30 Sekunden
    val delay = (1000L * (1L shl minOf(reconnectAttempt, 10))).coerceAtMost(30_000L)
    // With attempt 0 the delay is 1000 ms, and with attempt 4 it is 16000 ms; attempt 5 gives
    // 32000 ms, which is capped to 30000 ms.
    reconnectAttempt += 1
    val runnable = Runnable {
      // Checked again because disconnect() or reconnectNow() may run after this was posted.
      synchronized(this) { if (!manuallyClosed && !isConnectingOrConnected) openSocket() }
    }
    reconnectRunnable = runnable
    mainHandler.postDelayed(runnable, delay)
  }

  fun sendEvent(type: String, time: Double) {
    val msg = JSONObject().put("type", type).put("time", time)
    // The message is dropped if no socket has been opened yet.
    webSocket?.send(msg.toString())
  }

  fun sendNavigate(url: String) {
    val msg = JSONObject().put("type", "navigate").put("url", url)
    webSocket?.send(msg.toString())
  }

  fun disconnect() {
    // Set first so the onClosed triggered by close() below does not schedule a reconnect.
    manuallyClosed = true
    isConnectingOrConnected = false
    reconnectRunnable?.let(mainHandler::removeCallbacks)
    webSocket?.close(1000, "bye")
    client.dispatcher.executorService.shutdown()
  }
}
