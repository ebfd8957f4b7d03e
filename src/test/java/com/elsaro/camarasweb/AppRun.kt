package com.elsaro.camarasweb

import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Arranca la app bajo Robolectric, su anfitrión aquí, contra un servidor en marcha. Solo a pedido
 * (no es parte de las pruebas), con los datos en propiedades cam.*; ver el README.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test fun run() {
        registerEncoder()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fields = mapOf("Servidor" to "server", "Ruta" to "path", "Usuario" to "user",
            "Contraseña" to "pass", "Token de control" to "token")
        fields.forEach { (label, key) -> a.view<EditText>(label).setText(System.getProperty("cam.$key", "")) }
        a.view<Button>("Iniciar").performClick()
        val service = Robolectric.buildService(StreamService::class.java, shadowOf(a).nextStartedService)
            .create().startCommand(0, 1)
        var last = ""
        val end = System.nanoTime() + System.getProperty("cam.seconds", "30").toLong() * 1_000_000_000
        while (System.nanoTime() < end) {
            idle(100)
            Thread.sleep(100)
            a.statusText().takeIf { it != last }?.let { last = it; println(it) }
        }
        a.view<Button>("Detener").performClick()
        service.destroy()
    }
}
