/* Sustituto (stand-in) de WebRTC para correr aquí: la librería real usa código nativo de teléfonos. */
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
