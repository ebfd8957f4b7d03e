/*
 * Publishes the device camera as a send-only WebRTC video stream to a WHIP endpoint. start queues
 * a chain of steps on a single-thread executor: build the PeerConnectionFactory, open the camera
 * and a video track whose frames are re-stamped with the chosen rotation, create the peer
 * connection, then create an offer reordered to prefer H.264. When ICE gathering completes, the
 * full offer is posted back to the executor, sent through WhipClient, and the answer becomes the
 * remote description. stop, queued on the same executor, deletes the WHIP session and disposes
 * everything in reverse order. Progress and failures reach onState and onError as text, from the
 * executor or from WebRTC callback threads.
 */
package com.elsaro.camarasweb

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class WebRtcPublisher(
    private val context: Context,
    private val eglBase: EglBase,
    private val onState: (String) -> Unit,
    private val onError: (String) -> Unit
) {

    /**
     * start, stop and sendOffer all run on this one thread, so they never overlap, and a stop
     * queued after a start sees every resource that start created.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Filled by start in this order: factory, then capturer, helper, source and track, then pc and
     * sender. stop sets them all back to null.
     */
    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var sender: RtpSender? = null

    private val whip = WhipClient()
    /**
     * Location of the WHIP session returned by publish. stop sends a delete to it and then clears
     * it.
     */
    private var resourceUrl: String? = null

    // Sinks de preview; se acoplan al track en cuanto se crea.
    private val previewSinks = CopyOnWriteArraySet<VideoSink>()

    // Parámetros de captura actuales (ancho, alto, fps).
    @Volatile private var curW = 1280
    @Volatile private var curH = 720
    @Volatile private var curFps = 30
    /**
     * The sink is remembered in previewSinks, so a track created later also receives it. If a
     * track already exists, the sink is added to it at once.
     */
    fun attachPreview(sink: VideoSink) {
        previewSinks.add(sink)
        videoTrack?.addSink(sink)
    }

    /**
     * The sink is removed from both the set and the live track, and any error from the track is
     * swallowed.
     */
    fun detachPreview(sink: VideoSink) {
        previewSinks.remove(sink)
        try { videoTrack?.removeSink(sink) } catch (_: Throwable) {}
    }

    // Añade/quita un sink EXTERNO (p.ej. un grabador) al track sin tocar la
    // lista de preview.
    fun addRecorderSink(sink: VideoSink) { try { videoTrack?.addSink(sink) } catch (_: Throwable) {} }
    /**
     * Neither recorder call stores the sink anywhere. With no track they do nothing, and after
     * stop and a new start a recorder sink must be added again.
     */
    fun removeRecorderSink(sink: VideoSink) { try { videoTrack?.removeSink(sink) } catch (_: Throwable) {} }

    /**
     * start sets this from cfg, and a successful switch updates it. createCameraTrack reads it to
     * pick the device.
     */
    private var usingFront = false

    /**
     * This does nothing before a capturer exists. The switch completes asynchronously, and only
     * then is usingFront updated.
     */
    fun flipCamera() {
        val cap = capturer ?: return
        cap.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFront: Boolean) { usingFront = isFront }
            override fun onCameraSwitchError(err: String?) { /* ignore */ }
        })
    }

    fun setZoom(zoom: Float, onApplied: (Float) -> Unit = {}) {
        // WebRtcPublisher no implementa control de cámara por software.
        onApplied(1f)
    }

    fun adjustExposure(dir: String, onApplied: (Float) -> Unit = {}) {
        onApplied(0f)
    }

    fun setNightMode(on: Boolean, onApplied: (Boolean) -> Unit = {}) {
        onApplied(false)
    }

    fun setMirror(on: Boolean, onApplied: (Boolean) -> Unit = {}) {
        onApplied(false)
    }

    fun setAutoFocus(on: Boolean, onApplied: (Boolean) -> Unit = {}) {
        onApplied(true)
    }

    /** Cambia la resolución+FPS de la captura en vivo y ajusta el bitrate del sender. */
    fun setQuality(w: Int, h: Int, fps: Int) {
        // Before start these values are overwritten from cfg, so they only matter for a running
        // capture. For example, 1920x1080 at 30 reformats the camera and raises the sender cap to
        // 4.5 Mbps.
        curW = w; curH = h; curFps = fps
        try { capturer?.changeCaptureFormat(w, h, fps) } catch (_: Throwable) {}
        applySenderParams()
    }

    /** Devuelve los parámetros actuales (ancho, alto, fps). */
    fun currentQuality(): Triple<Int, Int, Int> = Triple(curW, curH, curFps)

    // --- Orientación / rotación ------------------------------------------------
    // Rotación dinámica SIN renegociar: cada frame capturado se reenvía al
    // VideoSource como VideoFrame(buffer, rot, ts) con la rotación elegida.
    // Volátil porque la lee el observer de frames.
    @Volatile private var rotOverride = 0

    /**
     * The change takes effect on the next captured frame, because the observer reads rotOverride
     * for each frame. No renegotiation happens.
     */
    fun setOrientation(mode: String) { rotOverride = rotationFor(mode) }

    /**
     * Unknown modes, including "h", map to 0 degrees. For example, "v2" gives 270.
     */
    private fun rotationFor(mode: String): Int = when (mode) {
        "v"  -> 90
        "h2" -> 180
        "v2" -> 270
        else -> 0 // h
    }

    // ---------------------------------------------------------------------

    fun start(cfg: PublishConfig) {
        // This runs on exec, and a second start while running is ignored.
        exec.execute {
            if (running) return@execute
            running = true
            // offerSent is reset so that the gathering-complete callback of the new peer
            // connection can send its offer.
            offerSent = false
            currentCfg = cfg
            // The cfg values replace any camera flip, setQuality or setOrientation made before
            // start.
            usingFront = cfg.useFrontCamera
            curW = cfg.width; curH = cfg.height; curFps = cfg.fps
            rotOverride = rotationFor(cfg.orient)
            try {
                onState("Iniciando cámara…")
                createFactory()
                createCameraTrack()
                createPeerAndOffer(cfg)
            } catch (t: Throwable) {
                // stop() releases what was already created and resets running, so a later start
                // can try again.
                stop()
                // stop() only queues its cleanup on exec, so the cleanup runs after this task,
                // after onError has already been reported.
                onError(t.message ?: t.toString())
            }
        }
    }

    private fun createFactory() {
        // The two flags enable the Intel VP8 encoder and H.264 High Profile.
        val enc = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
        val dec = DefaultVideoDecoderFactory(eglBase.eglBaseContext)
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(enc)
            .setVideoDecoderFactory(dec)
            .createPeerConnectionFactory()
    }

    private fun createCameraTrack() {
        val f = factory ?: throw IllegalStateException("factory nula")

        val enumerator = Camera2Enumerator(context)
        // The first camera whose facing matches usingFront is preferred. Otherwise the first
        // camera of any facing is used, and the code throws only when there is no camera.
        val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) == usingFront }
            ?: enumerator.deviceNames.firstOrNull()
            ?: throw IllegalStateException("Sin cámara disponible")

        val cap = enumerator.createCapturer(deviceName, null)
            ?: throw IllegalStateException("No se pudo crear el capturer")
        // capturer is stored before initialize, so stop can release it even if a later step
        // throws.
        capturer = cap

        val st = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
        surfaceHelper = st

        // The false argument marks a camera source, not a screencast.
        val source = f.createVideoSource(false)
        videoSource = source

        // Observador que inyecta la rotación dinámica antes de encolar al encoder.
        cap.initialize(st, context, object : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) { source.capturerObserver.onCapturerStarted(success) }
            override fun onCapturerStopped() { source.capturerObserver.onCapturerStopped() }
            // The capturer's rotation is replaced by rotOverride while the same buffer and
            // timestamp are kept, so the encoder and the sinks see the chosen orientation.
            override fun onFrameCaptured(frame: VideoFrame) {
                source.capturerObserver.onFrameCaptured(
                    VideoFrame(frame.buffer, rotOverride, frame.timestampNs)
                )
            }
        })

        // This uses curW, curH and curFps as just set from cfg.
        cap.startCapture(curW, curH, curFps)

        val track = f.createVideoTrack("video0", source)
        track.setEnabled(true)
        // Acoplar el preview(s) que ya estén atachados.
        previewSinks.forEach { track.addSink(it) }
        // The track is assigned only after the previews are attached. Any attachPreview call made
        // before this point is covered by the forEach above.
        videoTrack = track
    }

    private fun createPeerAndOffer(cfg: PublishConfig) {
        val f = factory ?: throw IllegalStateException("factory nula")

        val ice = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302")
                .createIceServer()
        )
        val rtc = PeerConnection.RTCConfiguration(ice).apply {
            // Unified Plan is needed for the addTransceiver call below.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }

        val obs = object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            // FAILED only reports an error here; nothing in this observer stops or restarts the
            // session.
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> onState("Transmitiendo ✓")
                    PeerConnection.IceConnectionState.FAILED -> onError("Conexión ICE falló")
                    PeerConnection.IceConnectionState.DISCONNECTED -> onState("Reconectando…")
                    else -> {}
                }
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                // Vanilla ICE: the offer goes out only once gathering is COMPLETE, so the local
                // description already holds every candidate and no trickle is needed. The send is
                // posted to exec so the WHIP request runs off the WebRTC callback thread, and is
                // dropped there if stop (or stop and a new start) replaced this peer connection.
                if (state == PeerConnection.IceGatheringState.COMPLETE) {
                    // Vanilla ICE: ya tenemos la oferta completa con candidatos embebidos.
                    val peer = pc
                    exec.execute { if (pc === peer) sendOffer(cfg) }
                }
            }
            override fun onIceCandidate(candidate: IceCandidate?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(dc: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
        }

        val peer = f.createPeerConnection(rtc, obs)
            ?: throw IllegalStateException("No se pudo crear PeerConnection")
        pc = peer

        // SEND_ONLY means the offer asks for no incoming video.
        val init = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY)
        val tx = peer.addTransceiver(videoTrack, init)
        // sender must be set before applySenderParams, which returns early without it.
        sender = tx.sender
        // Configura el bitrate según la resolución y MAINTAIN_RESOLUTION.
        applySenderParams()

        // The constraints are empty; the send-only direction comes from the transceiver.
        val constraints = MediaConstraints()
        peer.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) {
                // The SDP is reordered before setLocalDescription, so the description that
                // sendOffer reads later already lists H.264 first.
                val munged = SessionDescription(desc.type, preferH264(desc.description))
                // Setting the local description starts ICE gathering, which leads to
                // onIceGatheringChange and then sendOffer.
                peer.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(d: SessionDescription?) {}
                    override fun onSetSuccess() { onState("Conectando…") }
                    override fun onCreateFailure(err: String?) {}
                    override fun onSetFailure(err: String?) { onError("setLocal: $err") }
                }, munged)
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(err: String?) { onError("createOffer: $err") }
            override fun onSetFailure(err: String?) {}
        }, constraints)
    }

    /** Reordena la línea m=video del SDP para que los payload types H.264 vayan primero. */
    private fun preferH264(sdp: String): String {
        // Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97 102" together with "a=rtpmap:102 H264/90000"
        // becomes "m=video 9 UDP/TLS/RTP/SAVPF 102 96 97".
        val lines = sdp.split("\r\n").toMutableList()
        val mIdx = lines.indexOfFirst { it.startsWith("m=video") }
        if (mIdx == -1) return sdp
        val h264Pts = mutableListOf<String>()
        // Every line of the SDP is scanned, not only the video section, and payload numbers are
        // collected in the order they appear.
        val re = Regex("^a=rtpmap:(\\d+) H264/.*", RegexOption.IGNORE_CASE)
        for (l in lines) re.find(l)?.let { h264Pts.add(it.groupValues[1]) }
        if (h264Pts.isEmpty()) return sdp
        val parts = lines[mIdx].split(" ")
        // The first three tokens are media, port and protocol. With nothing after them, there is
        // nothing to reorder.
        if (parts.size <= 3) return sdp
        val header = parts.subList(0, 3)
        val pts = parts.subList(3, parts.size)
        val ordered = h264Pts + pts.filter { it !in h264Pts }
        lines[mIdx] = (header + ordered).joinToString(" ")
        return lines.joinToString("\r\n")
    }

    @Volatile private var offerSent = false
    /**
     * This is kept so stop can pass the same credentials when it deletes the WHIP session.
     */
    private var currentCfg: PublishConfig? = null

    private fun sendOffer(cfg: PublishConfig) {
        // This stops a second COMPLETE event from sending the offer twice. start and stop reset
        // the flag.
        if (offerSent) return
        offerSent = true
        try {
            // The description is read here rather than in the createOffer callback, because after
            // gathering it includes the candidates.
            val local = pc?.localDescription ?: throw IllegalStateException("sin oferta local")
            onState("Publicando a ${cfg.path}…")
            // This runs on exec, so however long the WHIP exchange takes is spent off the WebRTC
            // callback thread.
            val session = whip.publish(cfg.endpoint(), local.description, cfg.user, cfg.pass)
            resourceUrl = session.resourceUrl

            val answer = SessionDescription(SessionDescription.Type.ANSWER, session.answerSdp)
            pc?.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(d: SessionDescription?) {}
                override fun onSetSuccess() { onState("Negociación OK, conectando media…") }
                override fun onCreateFailure(err: String?) {}
                override fun onSetFailure(err: String?) { onError("setRemote: $err") }
            }, answer)
        } catch (t: Throwable) {
            // The error is reported but the session is left running; only stop tears it down.
            onError(t.message ?: t.toString())
        }
    }

    /**
     * Only start and stop check and set this, and both do so on exec.
     */
    @Volatile private var running = false

    fun stop() {
        exec.execute {
            if (!running) return@execute
            running = false
            offerSent = false
            val cfg = currentCfg
            // Borrar la sesión WHIP para limpiarla del lado servidor.
            try { resourceUrl?.let { whip.delete(it, cfg?.user, cfg?.pass) } } catch (_: Throwable) {}
            resourceUrl = null
            // Each release has its own try, so a failure in one still lets the rest run. Capture
            // stops before the track and source it feeds are disposed.
            try { capturer?.stopCapture() } catch (_: Throwable) {}
            try { capturer?.dispose() } catch (_: Throwable) {}
            capturer = null
            try { videoTrack?.dispose() } catch (_: Throwable) {}
            videoTrack = null
            try { videoSource?.dispose() } catch (_: Throwable) {}
            videoSource = null
            try { surfaceHelper?.dispose() } catch (_: Throwable) {}
            surfaceHelper = null
            // The sender belongs to pc, so it is not disposed separately.
            sender = null
            try { pc?.dispose() } catch (_: Throwable) {}
            pc = null
            // The factory is disposed last, after every object it created.
            try { factory?.dispose() } catch (_: Throwable) {}
            factory = null
            onState("Detenido")
        }
    }

    private fun applySenderParams() {
        // When called before pc exists, for example from setQuality, this does nothing.
        val s = sender ?: return
        try {
            val p = s.parameters
            // Under load, the encoder lowers the frame rate rather than the resolution.
            p.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
            if (p.encodings.isNotEmpty()) {
                val e0 = p.encodings[0]
                // The tier is chosen by pixel count. 1280x720 = 921600 reaches the middle tier,
                // 2.8 Mbps; 1920x1080 gives 4.5 Mbps; 640x480 falls to 1.2 Mbps. A portrait
                // 720x1280 has the same count as 1280x720.
                e0.maxBitrateBps = when {
                    curW * curH >= 1920 * 1080 -> 4_500_000
                    curW * curH >= 1280 * 720  -> 2_800_000
                    else                       -> 1_200_000
                }
                e0.maxFramerate = curFps
            }
            // The edited parameters take effect only when written back here. If this throws, the
            // error is swallowed.
            s.parameters = p
        } catch (_: Throwable) {}
    }
}
