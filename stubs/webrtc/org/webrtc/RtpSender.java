/* Sustituto (stand-in) de WebRTC para correr aquí: la librería real usa código nativo de teléfonos. */
package org.webrtc;

/** Guarda los últimos parámetros puestos (una codificación). */
public class RtpSender {
    private RtpParameters parameters = new RtpParameters();

    RtpSender() { parameters.encodings.add(new RtpParameters.Encoding()); }

    public synchronized RtpParameters getParameters() { return parameters; }
    public synchronized void setParameters(RtpParameters parameters) { this.parameters = parameters; }
}
