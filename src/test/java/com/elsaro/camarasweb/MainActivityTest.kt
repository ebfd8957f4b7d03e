/*
 * Drives MainActivity under Robolectric: filling the form, starting and stopping the service,
 * rejecting an incomplete form, and how flipping the camera changes the orientation.
 */
package com.elsaro.camarasweb

import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {

    /**
     * Fields are found by their hint. Only the four required fields are filled, so the token stays
     * empty.
     */
    private fun fill(pass: String): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.view<EditText>("Servidor").setText(url)
        a.view<EditText>("Ruta").setText("cam1")
        a.view<EditText>("Usuario").setText("usuario")
        a.view<EditText>("Contraseña").setText(pass)
        a.view<Button>("Iniciar").performClick()
        return a
    }

    @Test fun iniciarYDetenerDesdeLaPantalla() {
        val a = fill("clave")
        val intent = shadowOf(a).nextStartedService
        // The Intent must decode to the same config the harness builds by default, which shows
        // that every field goes through putInto/fromIntent.
        assertEquals(config(), PublishConfig.fromIntent(intent))
        // Robolectric does not run the started service by itself, so the test starts it from the
        // captured Intent.
        startService(intent)
        waitFor("Transmitiendo en pantalla") { a.statusText() == "Transmitiendo ✓" }
        assertEquals("H264", server.sessions.values.single().codec)

        a.view<Button>("Detener").performClick()
        // Detener must have requested a stop of StreamService. The service is then destroyed by
        // hand, as with the start.
        assertEquals(StreamService::class.java.name, shadowOf(a).nextStoppedService.component!!.className)
        stopService()
        // Stopping must both update the status and make the server lose the session.
        waitFor("Detenido en pantalla") { a.statusText() == "Detenido" && server.sessions.isEmpty() }
    }

    @Test fun formularioIncompletoNoArranca() {
        val a = fill("")
        assertEquals("Completa servidor, ruta, usuario y contraseña", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedService)
    }

    @Test fun girarLaCamaraUsaLaOrientacionDeCadaUna() {
        RuntimeEnvironment.getApplication().getSharedPreferences("camarasweb", Context.MODE_PRIVATE)
            .edit().putString("orient", "v").commit()
        start(config().copy(orient = "v"))
        assertEquals("v", StreamController.orientation.value)
        StreamController.flipCamera()
        // Each flip switches camera and moves the orientation: v → v2, then, after
        // setOrientation("h"), h → v → h.
        assertEquals("v2", StreamController.orientation.value)   // frontal sin guardar: trasera girada 180°
        StreamController.setOrientation("h")
        StreamController.flipCamera()
        assertEquals("v", StreamController.orientation.value)
        StreamController.flipCamera()
        assertEquals("h", StreamController.orientation.value)
    }
}
