/*
 * Sustituto (stand-in) del servidor de streaming, que no es parte de este proyecto: ingesta WHIP,
 * relevo del canal de control /ctrl entre cámaras y paneles, y almacén de clips subidos.
 * Corre sobre MockWebServer de OkHttp, solo (main) o dentro de las pruebas.
 */
package server

import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StreamServer(
    private val user: String,
    private val pass: String,
    private val token: String,
    private val clipsDir: File,
    private val log: (String) -> Unit = {},
) : Dispatcher() {
    data class Session(val path: String, val codec: String)
    data class Clip(val file: File, val meta: Map<String, String?>)

    val requests = CopyOnWriteArrayList<String>()
    val sessions = ConcurrentHashMap<String, Session>()
    val cameraFrames = CopyOnWriteArrayList<String>()
    val clips = CopyOnWriteArrayList<Clip>()
    private val cameras = ConcurrentHashMap<String, MutableSet<WebSocket>>()
    private val panels = ConcurrentHashMap<String, MutableSet<WebSocket>>()
    private val ids = AtomicInteger()
    private val web = MockWebServer().also { it.dispatcher = this }

    /** Arranca en 127.0.0.1 (puerto 0: uno libre) y devuelve la URL base. */
    fun start(port: Int = 0): String {
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return "http://127.0.0.1:${web.port}"
    }

    fun stop() = web.shutdown()

    /** Orden de panel para las cámaras de [path]. */
    fun sendToCameras(path: String, text: String) {
        log("panel → $path: $text")
        cameras[path]?.forEach { it.send(text) }
    }

    /** Cierra desde el servidor los sockets de las cámaras de [path]. */
    fun dropCameras(path: String) {
        cameras.remove(path)?.forEach { it.close(1001, "corte") }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val seg = url.pathSegments
        requests += "${request.method} ${url.encodedPath}"
        log("${request.method} ${url.encodedPath}")
        return when {
            seg == listOf("ctrl") -> control(url)
            seg == listOf("upload") && request.method == "POST" -> upload(url, request)
            seg.size == 2 && seg[1] == "whip" && request.method == "POST" -> whip(seg[0], request)
            seg.size == 3 && seg[1] == "whip" && request.method == "DELETE" ->
                if (sessions.remove(seg[2]) != null) status(200).also { log("sesión ${seg[2]} terminada") } else status(404)
            else -> status(404)
        }
    }

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    /** Responde con el primer tipo de carga de la línea m=video de la oferta. */
    private fun whip(path: String, r: RecordedRequest): MockResponse {
        if (r.getHeader("Authorization") != Credentials.basic(user, pass)) return status(401)
        val offer = r.body.readUtf8().split("\r\n")
        val m = offer.firstOrNull { it.startsWith("m=video") }?.split(" ") ?: return status(400)
        val rtpmap = offer.firstOrNull { m.size > 3 && it.startsWith("a=rtpmap:${m[3]} ") } ?: return status(400)
        val id = "${ids.incrementAndGet()}"
        val session = Session(path, rtpmap.substringAfter(' ').substringBefore('/'))
        sessions[id] = session
        log("sesión $id: $session")
        // This answer has only the offer's video m-line and no ICE credentials, candidates or DTLS
        // fingerprint. A standard WebRTC SDP answer has one m-line for each m-line of the offer
        // and carries the ICE and DTLS attributes a peer needs to connect.
        val answer = listOf("v=0", "o=- $id 1 IN IP4 127.0.0.1", "s=-", "t=0 0", m.take(4).joinToString(" "),
            "c=IN IP4 127.0.0.1", rtpmap, "a=recvonly", "")
        return status(201).setHeader("Location", "/$path/whip/$id")
            .setHeader("Content-Type", "application/sdp").setBody(answer.joinToString("\r\n"))
    }

    private fun control(url: HttpUrl): MockResponse {
        if (url.queryParameter("token") != token) return status(403)
        val path = url.queryParameter("path") ?: ""
        val camera = url.queryParameter("role") == "camera"
        val (own, others) = if (camera) cameras to panels else panels to cameras
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                own.getOrPut(path) { CopyOnWriteArraySet() }.add(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (camera) cameraFrames += text
                log("${if (camera) "cámara" else "panel"} $path: $text")
                others[path]?.forEach { it.send(text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { own[path]?.remove(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { own[path]?.remove(webSocket) }
        })
    }

    private fun upload(url: HttpUrl, r: RecordedRequest): MockResponse {
        if (url.queryParameter("token") != token) return status(403)
        val meta = url.queryParameterNames.associateWith { url.queryParameter(it) }
        val file = File(clipsDir.apply { mkdirs() }, "clip_${ids.incrementAndGet()}.mp4")
        file.writeBytes(r.body.readByteArray())
        clips += Clip(file, meta)
        log("clip ${file.path} (${file.length()} bytes) $meta")
        return status(201)
    }
}

/**
 * Uso: puerto usuario contraseña token carpeta_de_clips. Cada línea de la entrada estándar,
 * "ruta {json}", va como orden de panel a las cámaras de esa ruta.
 */
fun main(args: Array<String>) {
    val server = StreamServer(args[1], args[2], args[3], File(args[4]), ::println)
    println("Servidor en ${server.start(args[0].toInt())}")
    generateSequence(::readLine).forEach { server.sendToCameras(it.substringBefore(' '), it.substringAfter(' ')) }
    Thread.currentThread().join()
}
