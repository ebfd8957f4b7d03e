package com.elsaro.camarasweb

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.VideoSink
import kotlin.math.roundToInt

/** Controlador global (singleton) de la emisión.  También gestiona el
 *  canal de CONTROL para aplicar órdenes del panel web. */
@SuppressLint("StaticFieldLeak")
object StreamController {

    val status = MutableStateFlow("Detenido")
    val streaming = MutableStateFlow(false)
    val controlConnected = MutableStateFlow(false)
    val quality = MutableStateFlow("HD")
    val zoom = MutableStateFlow(1f)
    val startedAtMs = MutableStateFlow(0L)
    val orientation = MutableStateFlow("h")   // h | h2 | v | v2
    val exposureEv = MutableStateFlow(0f)     // índice EV aplicado
    val night = MutableStateFlow(false)       // modo nocturno
    val mirror = MutableStateFlow(false)      // invertir imagen
    val afAuto = MutableStateFlow(true)       // autofoco automático
    val localRecording = MutableStateFlow(false) // grabando clip local (detección)
    val manualRec = MutableStateFlow(false)      // grabación manual desde el panel

    @Volatile private var shouldRun = false
    @Volatile private var retryPending = false
    @Volatile private var usingFront = false
    @Volatile private var manualMode = false
    @Volatile private var recEnabled = true   // grabación por movimiento (del ajuste)
    @Volatile private var recSensitivity = 50
    private const val MANUAL_CHUNK_MS = 5 * 60_000L   // manual: rotar clips cada 5 min
    private val manualChunk = Runnable { rotateManual() }

    /**
     * Null or any unknown value becomes "h". The !! cannot fail, because null is not in the set.
     */
    private fun orientOk(m: String?) = if (m in setOf("h", "h2", "v", "v2")) m!! else "h"
    /**
     * This swaps within each pair: h<->h2 and v<->v2. Any other input falls to "v".
     */
    private fun rotate180(m: String) = when (m) { "h" -> "h2"; "h2" -> "h"; "v" -> "v2"; else -> "v" }
    private fun prefOrient(front: Boolean): String {
        val sp = appCtx?.getSharedPreferences("camarasweb", Context.MODE_PRIVATE)
        if (front) {
            // Cámara frontal: orientación propia; si no existe, invertir la trasera (rotar 180°).
            sp?.getString("orient_front", null)?.let { return orientOk(it) }
            // A front camera with no saved orientation uses the back camera's orientation rotated
            // 180°.
            return rotate180(orientOk(sp?.getString("orient", "h")))
        }
        return orientOk(sp?.getString("orient", "h"))
    }
    private fun saveOrient(front: Boolean, mode: String) {
        runCatching {
            appCtx?.getSharedPreferences("camarasweb", Context.MODE_PRIVATE)?.edit()
                ?.putString(if (front) "orient_front" else "orient", mode)?.apply()
        }
    }

    // Un único EGL compartido por vista previa y publicador.
    private var publisher: WebRtcPublisher? = null
    /**
     * Iteration in launchPublisher works on a snapshot, and adding the same sink twice has no
     * effect.
     */
    private val previewSinks = java.util.concurrent.CopyOnWriteArraySet<VideoSink>()
    private var control: ControlClient? = null
    private var eglBase: EglBase? = null
    private var config: PublishConfig? = null
    private var appCtx: Context? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var recorder: LocalRecorder? = null
    @Volatile private var motion: MotionDetector? = null

    @Synchronized
    fun egl(): EglBase{
        // The context is created lazily once and reused by the preview, the publisher and the
        // recorders.
        return eglBase ?: EglBase.create().also { eglBase = it }
    }
    fun getConfig(): PublishConfig? { return config }

    @Synchronized
    fun start(context: Context, cfg: PublishConfig) {
        // A second start while streaming is ignored, so stop() must come first to change the
        // config.
        if (streaming.value) return
        config = cfg
        appCtx = context.applicationContext
        usingFront = cfg.useFrontCamera
        // Orientación separada por cámara; sin opción guardada en frontal -> invertir la trasera
        orientation.value = if (cfg.useFrontCamera) prefOrient(true) else orientOk(cfg.orient)
        // Ajustes persistentes (espejo, autofoco, grabación por movimiento)
        runCatching {
            val sp = appCtx?.getSharedPreferences("camarasweb", Context.MODE_PRIVATE)
            mirror.value = sp?.getBoolean("mirror", false) ?: false
            afAuto.value = sp?.getBoolean("af_auto", true) ?: true
            recEnabled = sp?.getBoolean("rec_enabled", true) ?: true
            recSensitivity = sp?.getInt("rec_sensitivity", 50) ?: 50
        }
        shouldRun = true
        streaming.value = true
        startedAtMs.value = System.currentTimeMillis()

        if (recEnabled) {
            appCtx?.let { UploadManager.init(it, cfg.serverBase, cfg.path, cfg.controlToken) }
            motion = MotionDetector(recSensitivity, 6_000L, 300_000L,
                onStart = { startClip() }, onStop = { stopClip() })
        }

        launchPublisher(cfg)

        // The control channel is opened only when a token is present.
        if (!cfg.controlToken.isNullOrEmpty()) {
            control = ControlClient(cfg.controlWsUrl(), { applyCommand(it) }) { ok ->
                controlConnected.value = ok
                // Each (re)connection sends the full state to the panel.
                if (ok) ack("state")
            }.also { it.connect() }
        }
    }

    private fun launchPublisher(cfg: PublishConfig) {
        val ctx = appCtx ?: return
        val pub = WebRtcPublisher(ctx, egl(),
            onState = { s -> if (s != "Detenido" || !shouldRun) status.value = s },
            onError = { e -> status.value = "Error: $e"; scheduleRestart() })
        publisher = pub
        // Aplicar ajustes persistentes al publicador recién creado
        pub.setMirror(mirror.value)
        pub.setAutoFocus(afAuto.value)
        // This runs again for each new publisher, so previews survive automatic restarts.
        previewSinks.forEach { pub.attachPreview(it) }
        // Detector de movimiento compartido: recibe los mismos fotogramas que la vista previa
        motion?.let { pub.attachPreview(it) }
        status.value = "Iniciando…"
        // The copy carries the current orientation, so a restarted publisher keeps the orientation
        // set from the panel rather than the one in the original config.
        pub.start(cfg.copy(orient = orientation.value))
    }

    /** Reinicio automático tras un error del publicador. */
    private fun scheduleRestart() {
        // retryPending merges several errors that arrive close together into one restart, 5 s
        // later.
        if (!shouldRun || retryPending) return
        retryPending = true
        mainHandler.postDelayed({
            retryPending = false
            // stop() may have run during the 5 s wait. In that case nothing is relaunched.
            if (!shouldRun) return@postDelayed
            status.value = "Reconectando…"
            try { publisher?.stop() } catch (_: Throwable) {}
            publisher = null
            launchPublisher(config ?: return@postDelayed)
        }, 5_000)
    }

    // --- Grabación local ---

    /** Inicia la grabación si aún no hay una activa. */
    private fun beginClipNow(trigger: String) {
        val ctx = appCtx ?: return
        if (recorder != null) return
        val pub = publisher ?: return
        val (w, h, fps) = pub.currentQuality()
        val bitrate = when {
            // The bitrate follows the pixel count. For example, 1280x720 = 921 600 px gives 6
            // Mbps, and 640x480 gives 2.5 Mbps.
            w * h >= 1920 * 1080 -> 12_000_000
            w * h >= 1280 * 720 -> 6_000_000
            else -> 2_500_000
        }
        val file = UploadManager.newRecordingFile(ctx)
        val startMs = System.currentTimeMillis()
        recorder = LocalRecorder(egl().eglBaseContext, file, fps, bitrate) { f, ok ->
            val endMs = System.currentTimeMillis()
            // The duration is in whole seconds and never 0. A clip of 800 ms is reported as 1 s.
            val dur = ((endMs - startMs) / 1000).toInt().coerceAtLeast(1)
            if (ok) UploadManager.enqueue(ctx, f, startMs, endMs, dur, w, h, trigger)
            else f.delete()
        }.also { pub.addRecorderSink(it) }
        localRecording.value = true
        ack("rec")
    }

    /** Detiene la grabación actual (si la hay). */
    private fun endClipNow() {
        val rec = recorder ?: return
        // The field is cleared before stopping, so a repeated call returns early and beginClipNow
        // can start the next clip straight away.
        recorder = null
        localRecording.value = false
        publisher?.removeRecorderSink(rec)
        rec.stop()   // al terminar, el clip se encola para subir
        ack("rec")
    }

    /**
     * Both are posted to the main thread. While manual mode is on, motion start/stop events are
     * dropped.
     */
    private fun startClip() { mainHandler.post { if (!manualMode) beginClipNow("phone") } }
    private fun stopClip() { mainHandler.post { if (!manualMode) endClipNow() } }

    /** Inicia grabación MANUAL (el operador pulsa Rec). Pausa la auto y rota el clip
     *  cada 5 min. */
    fun startManualRec() {
        mainHandler.post {
            // Manual recording is refused when motion recording is disabled in the settings, and
            // while it is already active.
            if (manualMode || !recEnabled) return@post
            manualMode = true
            manualRec.value = true
            motion?.setEnabled(false)        // la auto-grabación queda en pausa
            // beginClipNow does nothing while a recorder exists, so any motion clip must be ended
            // first.
            endClipNow()
            beginClipNow("manual")
            // manualChunk re-posts itself from rotateManual, giving a new clip every 5 min until
            // stopManualRec removes it.
            mainHandler.postDelayed(manualChunk, MANUAL_CHUNK_MS)
            ack("manual")
        }
    }

    /** Detiene la grabación manual y reanuda la detección por movimiento. */
    fun stopManualRec() {
        mainHandler.post {
            if (!manualMode) return@post
            manualMode = false
            manualRec.value = false
            mainHandler.removeCallbacks(manualChunk)
            endClipNow()
            motion?.setEnabled(true)
            ack("manual")
        }
    }

    private fun rotateManual() {
        if (!manualMode) return
        endClipNow()                 // el clip anterior (~5 min) se encola a subir
        beginClipNow("manual")       // y empieza el siguiente al instante
        mainHandler.postDelayed(manualChunk, MANUAL_CHUNK_MS)
    }

    @Synchronized
    fun stop() {
        shouldRun = false
        manualMode = false; manualRec.value = false
        motion?.forceStopIfRecording(); motion = null
        recorder?.let { rec ->
            recorder = null; localRecording.value = false
            publisher?.removeRecorderSink(rec); rec.stop()
        }
        // This clears every pending callback on the main handler: the restart, the manual rotation
        // and queued clip start/stop posts.
        mainHandler.removeCallbacksAndMessages(null)
        retryPending = false
        control?.close(); control = null
        controlConnected.value = false
        publisher?.stop(); publisher = null
        streaming.value = false
        startedAtMs.value = 0L
        zoom.value = 1f
        exposureEv.value = 0f
        night.value = false
        status.value = "Detenido"
    }

    fun flipCamera() {
        publisher?.flipCamera(); usingFront = !usingFront
        // Aplica la orientación guardada para la cámara ahora activa.
        orientation.value = prefOrient(usingFront).also { publisher?.setOrientation(it) }
        ack("flip")
    }

    fun setQualityPreset(name: String) {
        val (w, h, fps) = when (name) {
            "SD" -> Triple(640, 480, 20)
            "FHD" -> Triple(1920, 1080, 30)
            else -> Triple(1280, 720, 30)
        }
        publisher?.setQuality(w, h, fps)
        // Any name other than "SD" or "FHD" is treated as "HD".
        quality.value = if (name == "SD" || name == "FHD") name else "HD"
        ack("quality")
    }

    /** Orientación de la cámara: h | h2 | v | v2 (y la recuerda por tipo de cámara). */
    fun setOrientation(mode: String) {
        val m = orientOk(mode)
        publisher?.setOrientation(m)
        orientation.value = m
        saveOrient(usingFront, m)
        ack("orient")
    }

    /** Pasa a la siguiente orientación: h -> h2 -> v -> v2 -> h. */
    fun toggleOrientation() {
        // An unrecognised current value restarts the cycle at "h".
        val next = when (orientation.value) {
            "h" -> "h2"; "h2" -> "v"; "v" -> "v2"; else -> "h"
        }
        setOrientation(next)
    }

    /** Ajusta la exposición en la dirección dada y publica el índice EV aplicado. */
    fun adjustExposure(dir: String) {
        // exposureEv changes only when the publisher reports the applied value.
        publisher?.adjustExposure(dir) { ev -> exposureEv.value = ev; ack("exposure") }
    }

    /** Activa/desactiva el modo nocturno de forma explícita. */
    fun setNight(on: Boolean) {
        publisher?.setNightMode(on) { applied -> night.value = applied; ack("night") }
    }

    fun setMirror(on: Boolean) {
        publisher?.setMirror(on) { applied ->
            mirror.value = applied
            runCatching {
                appCtx?.getSharedPreferences("camarasweb", Context.MODE_PRIVATE)
                    ?.edit()?.putBoolean("mirror", applied)?.apply()
            }
            ack("mirror")
        }
    }

    fun setAutoFocus(on: Boolean) {
        publisher?.setAutoFocus(on) { applied ->
            afAuto.value = applied
            runCatching {
                appCtx?.getSharedPreferences("camarasweb", Context.MODE_PRIVATE)
                    ?.edit()?.putBoolean("af_auto", applied)?.apply()
            }
            ack("af")
        }
    }

    fun setZoom(z: Float) {
        publisher?.setZoom(z) { applied -> zoom.value = applied; ack("zoom") }
    }

    // --- Órdenes recibidas desde el panel web ---

    private fun applyCommand(msg: JSONObject) {
        // Unknown actions are ignored.
        when (msg.optString("action")) {
            "quality" -> when (msg.optString("value")) {
                "low" -> setQualityPreset("SD")
                "high" -> setQualityPreset("FHD")
                else -> setQualityPreset("HD")
            }
            "zoom" -> when (val v = msg.optString("value")) {
                "in" -> setZoom(zoom.value + 0.5f)
                "out" -> setZoom(zoom.value - 0.5f)
                "reset" -> setZoom(1f)
                else -> v.toFloatOrNull()?.let { setZoom(it) }
            }
            "flip" -> flipCamera()
            "orient" -> setOrientation(msg.optString("value"))
            "exposure" -> adjustExposure(msg.optString("value"))
            "night" -> setNight(msg.optString("value") == "on")
            "mirror" -> setMirror(msg.optString("value") == "on")
            "af" -> setAutoFocus(msg.optString("value") == "on")
            "manualrec" -> if (msg.optString("value") == "on") startManualRec() else stopManualRec()
            else -> {}
        }
    }

    /** Confirma al panel con el estado actual. */
    private fun ack(action: String) {
        // Send failures are swallowed, so an ack never breaks the command that triggered it.
        runCatching {
            control?.send(JSONObject()
                .put("type", "ack").put("action", action)
                .put("quality", quality.value)
                .put("zoom", (zoom.value * 10).roundToInt() / 10f)
                .put("orient", orientation.value)
                .put("ev", (exposureEv.value * 10).roundToInt() / 10f)
                .put("night", night.value)
                .put("mirror", mirror.value)
                .put("af", afAuto.value)
                .put("manual", manualRec.value)
                .put("rec", localRecording.value))
        }
    }

    /** La vista previa se vincula a este controlador (compartido) y se conecta
     *  también a cada publicador que se cree. */
    fun attachPreview(sink: VideoSink) {
        previewSinks.add(sink)
        publisher?.attachPreview(sink)
    }

    fun detachPreview(sink: VideoSink) {
        previewSinks.remove(sink)
        publisher?.detachPreview(sink)
    }
}
