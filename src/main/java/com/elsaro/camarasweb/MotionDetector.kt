/*
 * Decides whether a WebRTC video shows motion by sampling luma on a 32×18 grid about three times a
 * second and comparing it with a slowly adapting background. onFrame feeds each result into a clip
 * state: onStart fires when motion begins, and onStop fires after cooldownMs without motion or
 * after maxClipMs of clip length.
 */
package com.elsaro.camarasweb

import java.nio.ByteBuffer
import kotlin.math.abs
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Detector de movimiento ligero (grilla luma frente a fondo promediado en el tiempo) sobre cuadros
 * de WebRTC. Dispara [onStart]/[onStop] para grabación por clip con cooldown. Sin OpenCV; ~3 Hz.
 * Recibe los cuadros como [VideoSink].
 */
class MotionDetector(
    sensitivity: Int,
    private val cooldownMs: Long,
    private val maxClipMs: Long,
    private val onStart: () -> Unit,
    private val onStop: () -> Unit,
) : VideoSink {

    @Volatile private var enabled = true
    /**
     * Disabling also clears recording, so the next motion after re-enabling starts a new clip
     * through onStart.
     */
    fun setEnabled(on: Boolean) { enabled = on; if (!on) recording = false }

    private val gw = 32
    private val gh = 18
    private val cells = gw * gh
    private val avg = FloatArray(cells)
    private val cur = FloatArray(cells)
    private var seeded = false
    @Volatile private var lastSampleMs = 0L
    @Volatile private var lastMotionMs = 0L
    @Volatile private var recording = false
    @Volatile private var recStartMs = 0L

    // Mayor sensibilidad → menos celdas cambiadas necesarias.
    private val changedNeeded = maxOf(3, ((100 - sensitivity) * 40 / 100) + 3)
    private val cellDiffThresh = 18f

    override fun onFrame(frame: VideoFrame) {
        if (!enabled) return
        val now = System.currentTimeMillis()
        // lastSampleMs advances only for frames that are actually sampled, not for the skipped
        // ones.
        if (now - lastSampleMs < 333) return
        lastSampleMs = now

        // Una excepción al muestrear el cuadro cuenta como "sin movimiento".
        val moving = try { hasMotion(frame) } catch (_: Throwable) { false }
        if (moving) {
            lastMotionMs = now
            if (!recording) { recording = true; recStartMs = now; onStart() }
        }
        if (recording) {
            // tooLong can end a clip even while motion continues, and the next motion sample then
            // starts a new one. Example: with cooldownMs 5000 and last motion at t, the clip stops
            // on the first sample after t + 5000.
            val quiet = now - lastMotionMs > cooldownMs
            val tooLong = now - recStartMs > maxClipMs
            if (quiet || tooLong) { recording = false; onStop() }
        }
    }

    private fun hasMotion(frame: VideoFrame): Boolean {
        val i420 = frame.buffer.toI420() ?: return false
        try {
            val y: ByteBuffer = i420.dataY
            val stride = i420.strideY
            val w = i420.width
            val h = i420.height
            for (cy in 0 until gh) {
                // Rows are offset by strideY rather than width, since the luma rows may be padded.
                val py = (cy * h / gh).coerceIn(0, h - 1)
                val row = py * stride
                for (cx in 0 until gw) {
                    val px = (cx * w / gw).coerceIn(0, w - 1)
                    cur[cy * gw + cx] = (y.get(row + px).toInt() and 0xFF).toFloat()
                }
            }
        } finally {
            // The converted buffer is freed in finally, even if sampling throws.
            i420.release()
        }
        // The first sample only seeds the background and reports no motion.
        if (!seeded) {
            System.arraycopy(cur, 0, avg, 0, cells)
            seeded = true
            return false
        }
        var changed = 0
        for (i in 0 until cells) {
            // Each cell is compared with the old background before the background moves 8% toward
            // the sample. Example: avg 100 and cur 150 count as changed (50 > 18), and avg becomes
            // 104.
            if (abs(cur[i] - avg[i]) > cellDiffThresh) changed++
            avg[i] = avg[i] + 0.08f * (cur[i] - avg[i])
        }
        // Out of 576 cells, changedNeeded is 3 at sensitivity 100, 23 at sensitivity 50 and 43 at
        // sensitivity 0.
        return changed >= changedNeeded
    }

    fun forceStopIfRecording() {
        // onStop fires only if a clip is in progress.
        if (recording) { recording = false; onStop() }
    }
}
