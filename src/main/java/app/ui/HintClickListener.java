/*
 * Carries the activity, container and task that AuthHelper.dismissHint needs, all fixed at
 * construction so one listener instance can be attached to a view.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

// Click handler that dismisses the hint overlay; mode 0 passes false, any other mode true.
public final class HintClickListener implements View.OnClickListener {
    public final Activity activity;
    public final FrameLayout container;
    public final ActivityTask task;
    public final int mode;

    public HintClickListener(Activity activity, FrameLayout container, ActivityTask task, int mode) {
        this.activity = activity;
        this.container = container;
        this.task = task;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Negative modes also take the default branch, so only exactly 0 passes false.
        switch (mode) {
            case 0:
                AuthHelper.dismissHint(activity, container, task, false);
                return;
            default:
                AuthHelper.dismissHint(activity, container, task, true);
                return;
        }
    }
}
