/* Sustituto (stand-in) de WebRTC para correr aquí: la librería real usa código nativo de teléfonos. */
package org.webrtc;

import java.util.concurrent.CopyOnWriteArraySet;

public class VideoTrack {
    private final VideoSource source;
    private final CopyOnWriteArraySet<VideoSink> sinks = new CopyOnWriteArraySet<>();
    private volatile boolean enabled = true;

    VideoTrack(VideoSource source) {
        this.source = source;
        source.tracks.add(this);
    }

    void deliver(VideoFrame frame) {
        // A disabled track delivers nothing here, whereas the real one feeds its sinks black
        // frames.
        if (!enabled) return;
        for (VideoSink s : sinks) s.onFrame(frame);
    }

    public void addSink(VideoSink sink) { sinks.add(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }

    public void dispose() {
        source.tracks.remove(this);
        sinks.clear();
    }
}
