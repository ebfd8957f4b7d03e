/*
 * Builds the form in code from saved preferences and wires Iniciar, Detener and Orientación.
 * Iniciar saves the fields and starts StreamService in the foreground with the config in the
 * Intent, and Detener stops that service. While the activity lives, the preview renderer is
 * attached to StreamController, and its status flow is collected into a TextView.
 */
package com.elsaro.camarasweb

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer

/** Pantalla principal: datos de conexión, Iniciar/Detener, estado y vista previa de la cámara. */
class MainActivity : Activity() {
    private val scope = MainScope()
    /**
     * The preferences are lazy because the activity's Context cannot be used until after
     * construction. The file name and keys are shared with the tests.
     */
    private val prefs by lazy { getSharedPreferences("camarasweb", Context.MODE_PRIVATE) }
    private lateinit var root: LinearLayout
    private lateinit var server: EditText
    private lateinit var path: EditText
    private lateinit var user: EditText
    private lateinit var pass: EditText
    private lateinit var ctrl: EditText
    private lateinit var front: CheckBox
    private lateinit var recEnabled: CheckBox
    private lateinit var recSensitivity: SeekBar
    private lateinit var preview: SurfaceViewRenderer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The saved values are read once and used to fill the form. Missing keys come back as
        // empty strings or false, as load() shows.
        val saved = load()
        server = field("Servidor", saved.server, InputType.TYPE_TEXT_VARIATION_URI)
        path = field("Ruta", saved.path)
        user = field("Usuario", saved.user)
        pass = field("Contraseña", saved.pass, InputType.TYPE_TEXT_VARIATION_PASSWORD)
        ctrl = field("Token de control", saved.ctrl)
        front = check("Cámara frontal", saved.front)
        // Motion recording defaults to enabled and the sensitivity to 50 out of 100. Both values
        // are only stored in preferences, never put into the Intent.
        recEnabled = check("Grabar al detectar movimiento", prefs.getBoolean("rec_enabled", true))
        root.addView(TextView(this).apply { text = "Sensibilidad" })
        recSensitivity = SeekBar(this).apply { max = 100; progress = prefs.getInt("rec_sensitivity", 50) }
        root.addView(recSensitivity)
        button("Iniciar") { start() }
        // This only stops the service. StreamService.onDestroy is what stops StreamController.
        button("Detener") { stopService(Intent(this, StreamService::class.java)) }
        button("Orientación") { StreamController.toggleOrientation() }
        val status = TextView(this)
        root.addView(status)
        // The renderer is initialized with StreamController's shared EGL context.
        preview = SurfaceViewRenderer(this).apply { init(StreamController.egl().eglBaseContext, null) }
        root.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        // The preview is attached only after setContentView. The status collector runs on the main
        // thread and ends when scope is cancelled in onDestroy.
        StreamController.attachPreview(preview)
        scope.launch { StreamController.status.collect { status.text = it } }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    override fun onDestroy() {
        // The renderer is detached before release(), so no frame reaches a released renderer.
        StreamController.detachPreview(preview)
        preview.release()
        scope.cancel()
        super.onDestroy()
    }

    private fun field(label: String, value: String, variation: Int = 0) = EditText(this).apply {
        hint = label
        // The variation is ORed into the text class: a password variation hides the input, and a
        // URI variation changes the keyboard. The hint is the field's only label.
        inputType = InputType.TYPE_CLASS_TEXT or variation
        setText(value)
        root.addView(this)
    }

    private fun check(label: String, value: Boolean) = CheckBox(this).apply {
        text = label
        isChecked = value
        root.addView(this)
    }

    private fun button(label: String, onClick: () -> Unit) = root.addView(Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    })

    private fun load() = SavedConfig(
        server = prefs.getString("server", "")!!,
        path = prefs.getString("path", "")!!,
        user = prefs.getString("user", "")!!,
        pass = prefs.getString("pass", "")!!,
        ctrl = prefs.getString("ctrl", "")!!,
        front = prefs.getBoolean("front", false),
        orient = prefs.getString("orient", "")!!,
    )

    private fun start() {
        // The orientation has no field on the form, so the stored value is carried forward
        // unchanged.
        val cfg = SavedConfig(server.text.toString(), path.text.toString(), user.text.toString(),
            pass.text.toString(), ctrl.text.toString(), front.isChecked, prefs.getString("orient", "")!!)
        // All fields are saved before validation, so typed values survive even when the form is
        // rejected.
        prefs.edit()
            .putString("server", cfg.server).putString("path", cfg.path)
            .putString("user", cfg.user).putString("pass", cfg.pass).putString("ctrl", cfg.ctrl)
            .putBoolean("front", cfg.front)
            .putBoolean("rec_enabled", recEnabled.isChecked).putInt("rec_sensitivity", recSensitivity.progress)
            .apply()
        // The toast names server, path, user and password, and no service starts.
        if (!cfg.isComplete) {
            Toast.makeText(this, "Completa servidor, ruta, usuario y contraseña", Toast.LENGTH_LONG).show()
            return
        }
        // The config is written into the Intent that StreamService.onStartCommand reads back with
        // PublishConfig.fromIntent.
        startForegroundService(Intent(this, StreamService::class.java).also { cfg.toPublishConfig().putInto(it) })
    }
}
