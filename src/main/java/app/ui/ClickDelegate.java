package app.ui;

import android.view.View;

import top.norlazo.return32.AccountActivity;
import top.norlazo.return32.CatalogActivity;

/**
 * Kind 0: an account screen button; the wrapped listener runs unless a request is busy.
 * Kind 1: a game card; the click selects its game and moves on to the action button.
 */
public final class ClickDelegate implements View.OnClickListener {
    public final Object owner;
    public final Object target;
    public final int kind;

    public ClickDelegate(Object owner, Object target, int kind) {
        this.owner = owner;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // Clicks are dropped while a sign-in or deletion runs.
                if (((AccountActivity) owner).busy) return;
                ((View.OnClickListener) target).onClick(view);
                return;
            default:
                CatalogActivity activity = (CatalogActivity) owner;
                GameInfo game = (GameInfo) target;
                // The same steps as a focus change, for taps that give no focus.
                if (activity.selectedGame != game) {
                    activity.selectedGame = game;
                    activity.deleteArmed = false;
                    activity.clearArmed = false;
                    activity.refreshDetails();
                }
                activity.actionButton.requestFocus();
                return;
        }
    }
}
