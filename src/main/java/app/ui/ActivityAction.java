/*
 * Runs one UI-thread step for an EmulatorActivity, chosen by the code given at construction, and
 * works directly on the activity's public fields: loadingText, rootLayout, glView and gamepadView.
 * Code 2 builds the display: it passes display facts to NativeBridge, then creates the GL view
 * with an EmulatorRenderer and, where it applies, the touch pad overlay.
 */
package app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

import top.norlazo.return32.EmulatorActivity;
import top.norlazo.return32.NativeBridge;

public final class ActivityAction implements Runnable {
    public final EmulatorActivity activity;
    public final int action;

    public ActivityAction(EmulatorActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    // 0: attach the phone pad if enabled, 1: show the sync message,
    // 2: build the GL view and touch controls, otherwise: close the activity.
    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                GamepadInputHandler handler = new GamepadInputHandler(activity);
                // The "phonepad" preference file's "on" flag defaults to false, so the phone pad
                // is attached only after that flag has been stored as true.
                if (activity.getSharedPreferences("phonepad", Context.MODE_PRIVATE).getBoolean("on", false)) {
                    PhonePad.attach(activity, handler);
                    return;
                }
                return;
            case 1:
                activity.loadingText.setText("Syncing the memory card…");
                return;
            case 2:
                // The refresh rate reaches the native side before the GL view and renderer exist;
                // on leanback (TV) devices a 0.9 safe scale is also set, and other devices get no
                // setSafeScale call.
                NativeBridge.setDisplayHz(activity.getWindowManager().getDefaultDisplay().getRefreshRate());
                if (activity.getPackageManager().hasSystemFeature("android.software.leanback")) {
                    NativeBridge.setSafeScale(0.9f);
                }
                activity.glView = new GLSurfaceView(activity);
                // GLSurfaceView needs the client version and the preserve flag set before
                // setRenderer, which starts the render thread.
                activity.glView.setEGLContextClientVersion(NativeBridge.glesVersion());
                activity.glView.setPreserveEGLContextOnPause(true);
                activity.glView.setRenderer(new EmulatorRenderer(activity));
                // Index 0 puts the GL view beneath the other children.
                activity.rootLayout.addView(activity.glView, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                // Only touchscreen devices that are not leanback get the on-screen pad; it is
                // added without an index, so it sits on top of the GL view.
                if (activity.getPackageManager().hasSystemFeature("android.hardware.touchscreen") &&
                        !activity.getPackageManager().hasSystemFeature("android.software.leanback")) {
                    activity.gamepadView = new GamepadView(activity);
                    activity.rootLayout.addView(activity.gamepadView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                    return;
                }
                return;
            default:
                activity.finish();
                return;
        }
    }
}
