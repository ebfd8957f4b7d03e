/* Sustituto (stand-in) de WebRTC para correr aquí: la librería real usa código nativo de teléfonos. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Negocia solo el SDP; las llamadas de vuelta llegan desde su propio hilo. */
public class PeerConnection {
    public enum SignalingState { STABLE }
    public enum IceConnectionState { CONNECTED, COMPLETED, FAILED, DISCONNECTED }
    public enum IceGatheringState { COMPLETE }
    public enum SdpSemantics { UNIFIED_PLAN }

    public static class IceServer {
        public static Builder builder(String uri) { return new Builder(); }

        public static class Builder {
            public IceServer createIceServer() { return new IceServer(); }
        }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }

    // H.264 no va primero: el publicador debe reordenar la oferta.
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 98 102\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendonly\r\n"
            + "a=rtpmap:96 VP8/90000\r\na=rtpmap:98 VP9/90000\r\na=rtpmap:102 H264/90000\r\n";

    private final Observer observer;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private volatile SessionDescription local;

    PeerConnection(Observer observer) { this.observer = observer; }

    public RtpTransceiver addTransceiver(VideoTrack track, RtpTransceiver.RtpTransceiverInit init) {
        return new RtpTransceiver();
    }

    public void createOffer(SdpObserver o, MediaConstraints constraints) {
        // This always gives the same fixed offer and ignores the added transceivers and the
        // constraints; the real library builds the offer from them.
        thread.execute(() -> o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, OFFER)));
    }

    public void setLocalDescription(SdpObserver o, SessionDescription sdp) {
        thread.execute(() -> {
            // Recolección ICE inmediata: un único candidato local.
            local = new SessionDescription(sdp.type, sdp.description + "a=candidate:1 1 udp 2122260223 127.0.0.1 9 typ host\r\n");
            o.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    public SessionDescription getLocalDescription() { return local; }

    public void setRemoteDescription(SdpObserver o, SessionDescription sdp) {
        thread.execute(() -> {
            // Any answer with m=video is accepted and reported CONNECTED at once, with none of the
            // ICE checks the real library performs.
            if (sdp.type == SessionDescription.Type.ANSWER && sdp.description.contains("m=video")) {
                o.onSetSuccess();
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            } else {
                o.onSetFailure("respuesta SDP sin m=video");
            }
        });
    }

    public void dispose() { thread.shutdownNow(); }
}
