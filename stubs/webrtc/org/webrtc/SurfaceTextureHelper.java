/* Sustituto (stand-in) de WebRTC para correr aquí: la librería real usa código nativo de teléfonos. */
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(); }

    public void dispose() {}
}
