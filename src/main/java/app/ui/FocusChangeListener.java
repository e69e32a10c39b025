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
        // The same growth as every other button.
        new FocusScaleListener().onFocusChange(view, hasFocus);
        if (hasFocus) activity.scrollView.smoothScrollTo(0, 0);
    }
}
