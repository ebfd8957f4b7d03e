/*
 * Covers local recording and clip upload: motion-triggered recording, manual recording ordered
 * from the panel, manual orders ignored when motion recording is disabled, and deleting a clip
 * only after the server accepts it.
 */
package com.elsaro.camarasweb

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.webrtc.Camera2Enumerator

class RecordingTest : AppTest() {

    /**
     * Waits for both the WHIP session and at least one frame on the control socket, so later panel
     * orders have a connection.
     */
    private fun streaming() {
        start(config(token = "tok"))
        waitFor("Transmitiendo y el panel") {
            StreamController.status.value == "Transmitiendo ✓" && server.cameraFrames.isNotEmpty()
        }
    }

    @Test fun movimientoGrabaYSubeElClip() {
        streaming()
        idle(1_000)   // el detector toma la escena quieta como fondo
        // Raising the scene brightness from 128 to 220 is the change the detector has to see as
        // motion.
        Camera2Enumerator.sceneLuma = 220
        waitFor("la grabación") { StreamController.localRecording.value }
        Camera2Enumerator.sceneLuma = 128   // vuelve la quietud: el clip se cierra tras la espera
        waitFor("el clip") { server.clips.isNotEmpty() }
        val clip = server.clips.single()
        assertEquals("phone", clip.meta["trigger"])
        assertEquals("cam1", clip.meta["path"])
        // The clip's metadata reports the encoded size, 1280x720, and at least one second of
        // duration.
        assertEquals("1280" to "720", clip.meta["w"] to clip.meta["h"])
        assertTrue(clip.meta["dur"]!!.toInt() >= 1)
        assertTrue(clip.file.length() > 0)
    }

    @Test fun grabacionManualDesdeElPanel() {
        streaming()
        server.sendToCameras("cam1", """{"action":"manualrec","value":"on"}""")
        waitFor("la grabación") { StreamController.localRecording.value }
        Thread.sleep(1_500)   // cuadros reales durante la grabación
        server.sendToCameras("cam1", """{"action":"manualrec","value":"off"}""")
        waitFor("el clip") { server.clips.isNotEmpty() }
        // A clip started from the panel is tagged "manual", not "phone".
        assertEquals("manual", server.clips.single().meta["trigger"])
    }

    @Test fun sinGrabacionPorMovimientoNoHayManual() {
        RuntimeEnvironment.getApplication().getSharedPreferences("camarasweb", Context.MODE_PRIVATE)
            .edit().putBoolean("rec_enabled", false).commit()
        streaming()
        server.sendToCameras("cam1", """{"action":"manualrec","value":"on"}""")
        // Both orders go over the same socket in this order, so once FHD is applied, the manualrec
        // order before it has been handled.
        server.sendToCameras("cam1", """{"action":"quality","value":"high"}""")   // llega después
        waitFor("la orden siguiente") { StreamController.quality.value == "FHD" }
        // With motion recording disabled, the manual order sets neither the manual flag nor local
        // recording.
        assertFalse(StreamController.manualRec.value || StreamController.localRecording.value)
    }

    @Test fun laSubidaBorraSoloLoQueElServidorAcepta() {
        val app = RuntimeEnvironment.getApplication()
        val refused = UploadManager.newRecordingFile(app).apply { writeText("uno") }
        val taken = UploadManager.newRecordingFile(app).apply { writeText("dos") }
        // The token "otro" is rejected by the server, which was created with "tok".
        UploadManager.init(app, url, "cam1", "otro")
        UploadManager.enqueue(app, refused, 0, 1_000, 1, 640, 480, "phone")
        waitFor("el rechazo") { "POST /upload" in server.requests }
        UploadManager.init(app, url, "cam1", "tok")
        UploadManager.enqueue(app, taken, 0, 1_000, 1, 640, 480, "phone")
        // The uploads run one at a time in order, so by the time the accepted file is deleted, the
        // rejected upload has already finished.
        waitFor("el borrado") { !taken.exists() }
        // The rejected file is kept, and only the accepted clip reaches the server.
        assertTrue(refused.exists())
        assertEquals("dos", server.clips.single().file.readText())
    }
}
