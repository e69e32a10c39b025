package app.ui;

import android.view.View;

import top.norlazo.return32.CatalogActivity;

public final class CardFocusListener implements View.OnFocusChangeListener {
    public final CatalogActivity activity;
    public final GameInfo game;

    public CardFocusListener(CatalogActivity activity, GameInfo game) {
        this.activity = activity;
        this.game = game;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Enlarge the focused tile slightly.
        view.animate().scaleX(hasFocus ? 1.06f : 1.0f).scaleY(hasFocus ? 1.06f : 1.0f)
                .setDuration(120L).start();
        if (hasFocus) {
            // Every focus gain scrolls the outer view back to the top.
            activity.scrollView.smoothScrollTo(0, 0);
        }
        // Details are rebuilt only when the selection actually changes. deleteArmed and clearArmed
        // are cleared so they do not carry over to the newly selected game.
        if (hasFocus && activity.selectedGame != game) {
            activity.selectedGame = game;
            activity.deleteArmed = false;
            activity.clearArmed = false;
            activity.refreshDetails();
        }
    }
}
