/*
 * Handles the confirm button of the rating or report dialog. It builds an ActionFactory over the
 * choice array, mode 0 for a rating and any other mode for a report. It then shows a status
 * message and queues the work through runInBackground.
 */
package app.ui;

import android.content.DialogInterface;

import top.norlazo.return32.CatalogActivity;

public final class SendDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final CatalogActivity activity;
    public final GameInfo game;
    public final int[] choice;

    public SendDialogListener(CatalogActivity activity, GameInfo game, int[] choice, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.game = game;
        this.choice = choice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                // choice is kept by reference, and ActionFactory reads choice[0] only when its
                // run() is called.
                ActionFactory action = new ActionFactory(activity, game, choice, 0);
                // The message appears before the work is handed to runInBackground.
                activity.showMessage("Sending…", 0xFF8F8CB3);
                // Both branches pass code 3 to ActivityActionTask and differ only in the
                // ActionFactory mode.
                activity.runInBackground(new ActivityActionTask(activity, action, 3));
                return;
            }
            default: {
                ActionFactory action = new ActionFactory(activity, game, choice, 1);
                activity.showMessage("Sending…", 0xFF8F8CB3);
                activity.runInBackground(new ActivityActionTask(activity, action, 3));
                return;
            }
        }
    }
}
