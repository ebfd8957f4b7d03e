/*
 * Records the frames it receives as a VideoSink into an MP4 file on one worker thread. Each frame
 * is copied to I420 on the caller's thread, and its planes are then queued into an H.264
 * MediaCodec that is created lazily from the first frame's size. Encoded output goes to a
 * MediaMuxer, which starts once the codec reports its output format. stop() queues finish() behind
 * all pending frames; finish() ends the stream, closes the codec and muxer, and reports through
 * onDone on the worker thread.
 */
package com.elsaro.camarasweb

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import org.webrtc.EglBase
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * Graba en MP4 (H.264) los cuadros que recibe como [VideoSink]: sus planos I420 son la entrada
 * de MediaCodec, en un hilo propio para que la captura nunca espere. Tras [stop] llama una vez a
 * [onDone], con ok = true si el clip tiene muestras y nada falló.
 */
class LocalRecorder(
    eglContext: EglBase.Context,
    private val file: File,
    private val fps: Int,
    private val bitrate: Int,
    private val onDone: (File, Boolean) -> Unit,
) : VideoSink {
    /**
     * With a single thread, frames are encoded in arrival order and finish() always runs after
     * every frame queued before stop().
     */
    private val exec = Executors.newSingleThreadExecutor()
    private val info = MediaCodec.BufferInfo()
    private var stopped = false
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var track = -1
    private var samples = 0
    private var failed = false
    private var lastPtsUs = 0L

    /**
     * This is synchronized with stop(), so no frame can be handed to the executor after stop() has
     * shut it down.
     */
    @Synchronized
    override fun onFrame(frame: VideoFrame) {
        if (stopped) return
        // A frame that cannot be converted to I420 is dropped. The copy is taken here so the
        // worker never touches the caller's buffer.
        val i420 = frame.buffer.toI420() ?: return
        // Converts nanoseconds to microseconds, the unit MediaCodec and MediaMuxer use; for
        // example, 33_366_000 ns becomes 33_366 µs.
        val ptsUs = frame.timestampNs / 1000
        exec.execute {
            try {
                // After the first failure, later frames are skipped but still released. finish()
                // then reports ok = false.
                if (!failed) encode(i420, ptsUs)
            } catch (_: Throwable) {
                failed = true
            } finally {
                // The I420 copy is released on every path: after encoding, after a failure, or
                // when the frame is skipped.
                i420.release()
            }
        }
    }

    @Synchronized
    fun stop() {
        if (stopped) return
        stopped = true
        // shutdown() still runs finish() and any frames already queued, but it refuses new tasks.
        exec.execute { finish() }
        exec.shutdown()
    }

    private fun encode(f: VideoFrame.I420Buffer, ptsUs: Long) {
        // The encoder and muxer are opened from the first frame's width and height.
        val c = codec ?: open(f.width, f.height)
        // This waits up to 10 ms for an input buffer. If none is free, the frame is dropped, but
        // the output is still drained.
        val idx = c.dequeueInputBuffer(10_000)
        if (idx >= 0) {
            val buf = c.getInputBuffer(idx)!!
            buf.clear()
            // The chroma planes are half size, rounded up: a 1281x721 frame gives 641x361.
            val cw = (f.width + 1) / 2
            val ch = (f.height + 1) / 2
            // Y, U and V are packed back to back with no padding. A 1280x720 frame fills 921600 +
            // 230400 + 230400 = 1382400 bytes, and the size passed to queueInputBuffer is the
            // final position.
            putPlane(buf, f.dataY, f.strideY, f.width, f.height)
            putPlane(buf, f.dataU, f.strideU, cw, ch)
            putPlane(buf, f.dataV, f.strideV, cw, ch)
            lastPtsUs = ptsUs
            c.queueInputBuffer(idx, 0, buf.position(), ptsUs, 0)
        }
        drain(c, false)
    }

    private fun putPlane(dst: ByteBuffer, plane: ByteBuffer, stride: Int, w: Int, h: Int) {
        // duplicate() gives an independent position and limit, so the plane's own buffer is left
        // untouched.
        val src = plane.duplicate()
        for (row in 0 until h) {
            // The limit is set before the position, because the position may not exceed the limit.
            // Each row copies only w bytes and skips the stride padding.
            src.limit(row * stride + w)
            src.position(row * stride)
            dst.put(src)
        }
    }

    private fun open(w: Int, h: Int): MediaCodec {
        val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
            // The planar YUV420 color format matches the Y-U-V layout that encode() writes.
            @Suppress("DEPRECATION")
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE, fps)
            // The interval is one second, so a keyframe is requested at least once per second.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        // The muxer is created here but only started in drain(), once the codec reports its output
        // format.
        muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also {
            codec = it
            it.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            it.start()
        }
    }

    /** Pasa al muxer lo que el codificador tenga listo; al final, espera hasta su fin de flujo. */
    private fun drain(c: MediaCodec, end: Boolean) {
        var waits = 0
        while (true) {
            // While frames are running, the poll does not wait (timeout 0). At the end, each poll
            // waits up to 10 ms.
            val idx = c.dequeueOutputBuffer(info, if (end) 10_000 else 0)
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added from the codec's output format, and the muxer can only start
                // after that.
                track = muxer!!.addTrack(c.outputFormat)
                muxer!!.start()
            } else if (idx >= 0) {
                // Codec-config buffers are not written as samples, because the muxer takes that
                // data from the output format.
                val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                if (track >= 0 && info.size > 0 && !config) {
                    muxer!!.writeSampleData(track, c.getOutputBuffer(idx)!!, info)
                    samples++
                }
                c.releaseOutputBuffer(idx, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            } else if (idx == MediaCodec.INFO_TRY_AGAIN_LATER && (!end || ++waits > 100)) {
                return
            }
        }
    }

    private fun finish() {
        var ok = false
        try {
            codec?.let { c ->
                val idx = c.dequeueInputBuffer(10_000)
                // The end-of-stream marker reuses the last frame's timestamp. If no input buffer
                // frees up, drain() still returns once its wait limit is reached.
                if (idx >= 0) c.queueInputBuffer(idx, 0, 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(c, true)
                c.stop()
                c.release()
                muxer!!.stop()
                // Any exception in this block leaves ok false. If no frame ever arrived, codec is
                // null and ok stays false.
                ok = !failed && samples > 0
            }
        } catch (_: Throwable) {
        }
        // The muxer is released even after a failure. onDone is called exactly once, whatever
        // happened before.
        runCatching { muxer?.release() }
        onDone(file, ok)
    }
}
