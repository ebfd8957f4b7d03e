/* Sustituto (stand-in) de WebRTC para correr aquí: la librería real usa código nativo de teléfonos. */
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }
}
