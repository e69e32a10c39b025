package app.ui;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

// Key handler for the hint overlay: BACK (or gamepad B) dismisses it on key up
// and is consumed on both down and up; other keys pass through.
public final class HintKeyListener implements View.OnKeyListener {
    public final Activity activity;
    public final FrameLayout container;
    public final ActivityTask task;

    public HintKeyListener(Activity activity, FrameLayout container, ActivityTask task) {
        this.activity = activity;
        this.container = container;
        this.task = task;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BACK:
                break;
            default: return false;
        }
        // Dismissal happens only on key up, so the down event does nothing but get consumed.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            AuthHelper.dismissHint(activity, container, task, false);
        }
        // Both down and up of these keys are consumed, so neither reaches other handlers.
        return true;
    }
}
