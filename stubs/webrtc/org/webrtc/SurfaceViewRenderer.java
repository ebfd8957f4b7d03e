/* Sustituto (stand-in) de WebRTC para correr aquí: la librería real usa código nativo de teléfonos. */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** No dibuja: solo ocupa el lugar de la vista previa. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {}

    public void release() {}

    @Override public void onFrame(VideoFrame frame) {}
}
