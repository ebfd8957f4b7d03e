package com.elsaro.camarasweb

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Canal de control con el panel web (WebSocket). Las órdenes y los cambios de conexión llegan
 * en el hilo principal; tras un fallo o un cierre del servidor reconecta a los pocos segundos,
 * hasta [close].
 */
class ControlClient(
    private val url: String,
    private val onCommand: (JSONObject) -> Unit,
    private val onConnected: (Boolean) -> Unit,
) {
    private val http = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())
    private val reconnect = Runnable { connect() }
    @Volatile private var ws: WebSocket? = null
    @Volatile private var closed = false

    fun connect() {
        http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (closed) { webSocket.close(1000, null); return }
                ws = webSocket
                main.post { onConnected(true) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Lo que no es JSON se descarta.
                val msg = try { JSONObject(text) } catch (_: JSONException) { return }
                main.post { onCommand(msg) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost()
        })
    }

    private fun lost() {
        ws = null
        if (closed) return
        main.post { onConnected(false) }
        main.postDelayed(reconnect, 3_000)
    }

    /** Sin conexión, el mensaje se descarta. */
    fun send(msg: JSONObject) { ws?.send(msg.toString()) }

    fun close() {
        closed = true
        main.removeCallbacks(reconnect)
        ws?.close(1000, null)
        ws = null
    }
}
