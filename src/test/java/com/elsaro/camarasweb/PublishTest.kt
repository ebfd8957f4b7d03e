/*
 * Tests publishing over WHIP against the in-process server. They cover H.264 negotiation and
 * preview frames, the error and 5 s retry after a rejected password, releasing the camera when the
 * PeerConnection cannot be created, and how PublishConfig builds its URLs.
 */
package com.elsaro.camarasweb

import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoSink

class PublishTest : AppTest() {

    @Test fun publicaConH264PrimeroMuestraLaVistaPreviaYDetiene() {
        val frames = AtomicInteger()
        // The preview sink only counts frames; any count above zero shows the camera feeds the
        // preview while streaming.
        val preview = VideoSink { frames.incrementAndGet() }
        StreamController.attachPreview(preview)
        start(config())
        waitFor("Transmitiendo") { StreamController.status.value == "Transmitiendo ✓" }
        assertEquals("H264", server.sessions.values.single().codec)
        waitFor("cuadros en la vista previa") { frames.get() > 0 }
        StreamController.detachPreview(preview)

        StreamController.stop()
        // Stopping must send the DELETE that removes the server's session.
        waitFor("DELETE de la sesión") { server.sessions.isEmpty() }
        assertEquals("Detenido", StreamController.status.value)
    }

    @Test fun claveIncorrectaMuestraErrorYReintentaA5s() {
        val seen = Collections.synchronizedList(mutableListOf<String>())
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // The Unconfined collector records statuses as they are emitted, including ones that are
        // quickly replaced.
        scope.launch { StreamController.status.collect { seen += it } }
        start(config(pass = "mala"))
        waitFor("el error") { StreamController.status.value.startsWith("Error:") }
        assertTrue(StreamController.status.value.contains("401"))
        // POSTs are counted before the retry, so a later increase proves a new attempt.
        val posts = server.requests.count { it == "POST /cam1/whip" }

        // After 4.5 s of simulated time there is still no retry status; by 5.2 s it has appeared,
        // which puts the retry delay between the two.
        idle(4_500)
        assertFalse("Reconectando…" in seen)
        idle(700)
        assertTrue("Reconectando…" in seen)
        waitFor("un nuevo intento") { server.requests.count { it == "POST /cam1/whip" } > posts }
        scope.cancel()
    }

    @Test fun falloAlCrearLaConexionLiberaLaCamara() {
        PeerConnectionFactory.failPeerConnection = true
        start(config())
        waitFor("el error") { StreamController.status.value == "Error: No se pudo crear PeerConnection" }
        // The thread named CameraStandIn must end, which shows the camera was released after the
        // error.
        waitFor("la cámara liberada") { Thread.getAllStackTraces().keys.none { it.name == "CameraStandIn" } }
    }

    @Test fun urlsDelServidor() {
        // The trailing slash on the server and the slashes around the path are dropped, and the
        // space stays as is in the endpoint.
        val cfg = PublishConfig("https://host:8889/", "/cam 1/", "u", "p", controlToken = "a&b")
        assertEquals("https://host:8889/cam 1/whip", cfg.endpoint())
        // https maps to wss and http to ws. In the query, the space becomes + and & becomes %26,
        // and a missing token is sent empty.
        assertEquals("wss://host:8889/ctrl?role=camera&path=cam+1&token=a%26b", cfg.controlWsUrl())
        assertEquals("ws://h/ctrl?role=camera&path=c&token=", PublishConfig("http://h", "c", null, null).controlWsUrl())
    }
}
