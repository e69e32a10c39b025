package app.ui;

import android.view.View;

/**
 * Kind 4: the first frame is drawn, so the loading view goes away.
 */
public final class UiTask implements Runnable {
    public final EmulatorRenderer renderer;
    public final int kind;

    public UiTask(EmulatorRenderer renderer, int kind) {
        this.renderer = renderer;
        this.kind = kind;
    }

    @Override
    public final void run() {
        renderer.activity.loadingText.setVisibility(View.GONE);
    }
}
