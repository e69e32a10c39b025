package app.ui;

import android.view.View;

/**
 * Mode 3: gives a card the focus after the row is rebuilt. In touch mode a card cannot take
 * focus, so it is clicked instead, which selects its game.
 */
public final class ViewTask implements Runnable {
    public final View view;
    public final int mode;

    public ViewTask(View view, int mode) {
        this.view = view;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (!view.requestFocus()) view.callOnClick();
    }
}
