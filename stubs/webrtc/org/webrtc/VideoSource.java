/* Sustituto (stand-in) de WebRTC para correr aquí: la librería real usa código nativo de teléfonos. */
package org.webrtc;

import java.util.concurrent.CopyOnWriteArraySet;

/** Su observador pasa cada cuadro capturado a los tracks hechos con esta fuente. */
public class VideoSource {
    final CopyOnWriteArraySet<VideoTrack> tracks = new CopyOnWriteArraySet<>();

    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
        @Override public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack t : tracks) t.deliver(frame);
        }
    };

    public CapturerObserver getCapturerObserver() { return observer; }

    public void dispose() { tracks.clear(); }
}
