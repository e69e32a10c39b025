package app.ui;

import android.view.View;

import top.norlazo.return32.CatalogActivity;

/**
 * Mode 4: hides the message line, unless another message has replaced this one since.
 */
public final class TextTask implements Runnable {
    public final CatalogActivity activity;
    public final String text;
    public final int mode;

    public TextTask(CatalogActivity activity, String text, int mode) {
        this.activity = activity;
        this.text = text;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (text.equals(activity.messageText.getText().toString())) {
            activity.messageText.setVisibility(View.GONE);
        }
    }
}
