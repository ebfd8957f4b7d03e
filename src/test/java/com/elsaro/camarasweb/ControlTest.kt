/*
 * Exercises the camera's control WebSocket against the in-process server, reading the acks the
 * camera sends back for each action.
 */
package com.elsaro.camarasweb

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ControlTest : AppTest() {

    /**
     * Parses every frame the server received from the camera and keeps those with the given
     * action.
     */
    private fun acks(action: String) = server.cameraFrames.map { JSONObject(it) }.filter { it.getString("action") == action }

    @Test fun ordenesDelPanelYReconexion() {
        start(config(token = "tok"))
        // Exactly one state ack is expected after the first connection.
        waitFor("el estado al conectar") { acks("state").size == 1 }

        server.sendToCameras("cam1", """{"action":"quality","value":"low"}""")
        waitFor("el ack de calidad") { acks("quality").isNotEmpty() }
        // The quality value "low" is applied as SD, and the ack reports it.
        assertEquals("SD", StreamController.quality.value)
        assertEquals("SD", acks("quality").single().getString("quality"))

        // El publicador no aplica zoom ni modo nocturno: el ack lo dice.
        server.sendToCameras("cam1", """{"action":"zoom","value":"in"}""")
        server.sendToCameras("cam1", """{"action":"night","value":"on"}""")
        waitFor("los acks de zoom y noche") { acks("zoom").isNotEmpty() && acks("night").isNotEmpty() }
        assertEquals(1.0, acks("zoom").single().getDouble("zoom"), 0.0)
        assertFalse(acks("night").single().getBoolean("night"))

        // Dropping the socket from the server side must produce a second state ack after the
        // automatic reconnect.
        server.dropCameras("cam1")
        waitFor("el estado al reconectar") { acks("state").size == 2 }
    }

    @Test fun tokenIncorrectoNoConecta() {
        start(config(token = "otro"))
        waitFor("la petición a /ctrl") { "GET /ctrl" in server.requests }
        // A wrong token gets no connection: after a further second of simulated time, the
        // connected flag is still false.
        idle(1_000)
        assertFalse(StreamController.controlConnected.value)
    }
}
