package com.elsaro.camarasweb

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaCodec
import org.webrtc.Camera2Enumerator
import org.webrtc.PeerConnectionFactory
import server.StreamServer

/** Base de las pruebas: el servidor sustituto en proceso y la app arrancada como la arranca Android. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var server: StreamServer
    lateinit var url: String
    private var service: ServiceController<StreamService>? = null

    @Before fun startServer() {
        server = StreamServer("usuario", "clave", "tok", tmp.newFolder("clips"))
        url = server.start()
        Camera2Enumerator.sceneLuma = 128
        PeerConnectionFactory.failPeerConnection = false
        registerEncoder()
    }

    @After fun stopAll() {
        stopService()
        StreamController.stop()
        server.stop()
    }

    fun config(pass: String = "clave", token: String? = null) =
        PublishConfig(url, "cam1", "usuario", pass, controlToken = token)

    /** Lleva el Intent a StreamService como lo hace Android tras startForegroundService. */
    fun startService(intent: Intent) {
        service = Robolectric.buildService(StreamService::class.java, intent).create().startCommand(0, 1)
    }

    fun stopService() {
        service?.destroy()
        service = null
    }

    fun start(cfg: PublishConfig) = startService(Intent().also { cfg.putInto(it) })
}

/**
 * Bombea el looper principal, 100 ms de tiempo simulado por vuelta, mientras corren los hilos
 * reales (la cámara, la red y el reloj del detector de movimiento van en tiempo real).
 */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.nanoTime() + 30_000_000_000
    while (!cond()) {
        if (System.nanoTime() > end) fail("no llegó: $what")
        idle(100)
        Thread.sleep(20)
    }
}

fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** El codificador H.264 del anfitrión: deja unos pocos bytes por cuadro. */
fun registerEncoder() {
    ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 64) { input, output ->
        if (input.hasRemaining()) output.put(input.get())
        input.position(input.limit())
    })
}

private fun Activity.views(): List<TextView> {
    val root = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    return (0 until root.childCount).mapNotNull { root.getChildAt(it) as? TextView }
}

/** El control de la pantalla con ese texto o esa pista. */
@Suppress("UNCHECKED_CAST")
fun <T : TextView> Activity.view(label: String): T =
    views().first { it.text.toString() == label || it.hint?.toString() == label } as T

/** El texto de estado: el último TextView simple de la pantalla. */
fun Activity.statusText() = views().last { it.javaClass == TextView::class.java }.text.toString()
