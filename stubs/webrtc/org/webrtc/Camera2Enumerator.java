/* Sustituto (stand-in) de WebRTC para correr aquí: la librería real usa código nativo de teléfonos. */
package org.webrtc;

import android.content.Context;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Dos cámaras: "0" trasera y "1" frontal. La escena es plana: todo el cuadro tiene el nivel Y
 * de {@link #sceneLuma}; cambiarlo simula movimiento delante de la cámara.
 */
public class Camera2Enumerator {
    public static volatile int sceneLuma = 128;

    public Camera2Enumerator(Context context) {}

    /**
     * The names are fixed whatever the device; the real enumerator lists the cameras that
     * Android's camera service reports.
     */
    public String[] getDeviceNames() { return new String[] {"0", "1"}; }

    public boolean isFrontFacing(String deviceName) { return "1".equals(deviceName); }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler events) {
        // The events handler is ignored here; the real capturer reports camera opening, errors and
        // closing through it.
        return new Capturer(isFrontFacing(deviceName));
    }

    /** Entrega cuadros I420 del tamaño y ritmo de captura desde su propio hilo. */
    private static final class Capturer implements CameraVideoCapturer {
        private volatile boolean front;
        private volatile int width, height, fps;
        private CapturerObserver observer;
        private Thread thread;

        Capturer(boolean front) { this.front = front; }

        @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            this.observer = observer;
        }

        @Override public synchronized void startCapture(int width, int height, int framerate) {
            changeCaptureFormat(width, height, framerate);
            thread = new Thread(this::run, "CameraStandIn");
            thread.start();
            observer.onCapturerStarted(true);
        }

        private void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Frames are flat in-memory I420 buffers; the real Camera2 capturer delivers
                    // texture frames from the SurfaceTextureHelper.
                    observer.onFrameCaptured(new VideoFrame(new FlatI420(width, height, sceneLuma), 0, System.nanoTime()));
                    Thread.sleep(1000 / fps);
                }
            } catch (InterruptedException ignored) {
            }
        }

        @Override public synchronized void stopCapture() throws InterruptedException {
            if (thread == null) return;
            thread.interrupt();
            thread.join();
            thread = null;
            observer.onCapturerStopped();
        }

        @Override public void changeCaptureFormat(int width, int height, int framerate) {
            this.width = width;
            this.height = height;
            this.fps = framerate;
        }

        @Override public void switchCamera(CameraSwitchHandler handler) {
            // This flips the facing and reports back on the caller's thread; the real capturer
            // reopens the other camera asynchronously.
            front = !front;
            handler.onCameraSwitchDone(front);
        }

        @Override public void dispose() {
            try { stopCapture(); } catch (InterruptedException ignored) {}
        }
    }

    private static final class FlatI420 implements VideoFrame.I420Buffer {
        private final int width, height;
        private final ByteBuffer y, u, v;

        FlatI420(int width, int height, int luma) {
            this.width = width;
            this.height = height;
            y = plane(width * height, luma);
            u = plane(((width + 1) / 2) * ((height + 1) / 2), 128);
            v = plane(u.capacity(), 128);
        }

        private static ByteBuffer plane(int size, int value) {
            byte[] b = new byte[size];
            Arrays.fill(b, (byte) value);
            return ByteBuffer.wrap(b);
        }

        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public VideoFrame.I420Buffer toI420() { return this; }
        @Override public void release() {}
        @Override public ByteBuffer getDataY() { return y.duplicate(); }
        @Override public ByteBuffer getDataU() { return u.duplicate(); }
        @Override public ByteBuffer getDataV() { return v.duplicate(); }
        @Override public int getStrideY() { return width; }
        @Override public int getStrideU() { return (width + 1) / 2; }
        @Override public int getStrideV() { return (width + 1) / 2; }
    }
}
