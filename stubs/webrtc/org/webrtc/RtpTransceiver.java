/* Sustituto (stand-in) de WebRTC para correr aquí: la librería real usa código nativo de teléfonos. */
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_ONLY }

    public static class RtpTransceiverInit {
        public RtpTransceiverInit(RtpTransceiverDirection direction) {}
    }

    private final RtpSender sender = new RtpSender();

    public RtpSender getSender() { return sender; }
}
