package app.ui;

import android.view.View;

import top.norlazo.return32.CatalogActivity;

/**
 * Header buttons 0 search, 1 genre, 2 phone joystick, 3 account, 4 credits: a focused button
 * grows like the others and brings the header back into view.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final CatalogActivity activity;
    public final int kind;

    public FocusChangeListener(CatalogActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        view.animate().scaleX(hasFocus ? 1.05f : 1.0f).scaleY(hasFocus ? 1.05f : 1.0f)
                .setDuration(120L).start();
        if (hasFocus) activity.scrollView.smoothScrollTo(0, 0);
    }
}
