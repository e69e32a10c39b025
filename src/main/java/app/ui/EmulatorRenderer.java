/*
 * Forwards GLSurfaceView's render-thread callbacks straight to NativeBridge. After the first frame
 * is drawn, it posts a single UiTask with code 4 to the activity's UI thread.
 */
package app.ui;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import top.norlazo.return32.EmulatorActivity;
import top.norlazo.return32.NativeBridge;

public final class EmulatorRenderer implements GLSurfaceView.Renderer {
    public final EmulatorActivity activity;
    public boolean firstFrame = true;

    public EmulatorRenderer(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        NativeBridge.surfaceCreated();
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int w, int h) {
        NativeBridge.surfaceChanged(w, h);
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        NativeBridge.drawFrame();
        // firstFrame is read and cleared only on the render thread, so the UiTask is posted once
        // per renderer.
        if (this.firstFrame) {
            this.firstFrame = false;
            this.activity.runOnUiThread(new UiTask(this, 4));
        }
    }
}
