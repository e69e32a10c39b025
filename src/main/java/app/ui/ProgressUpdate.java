/*
 * Records a pair of progress values for one game, keyed by game id, in one of two maps on
 * CatalogActivity, and refreshes the details panel when that game is selected. Mode 0 writes
 * checkProgress and any other mode writes downloadProgress.
 */
package app.ui;

import top.norlazo.return32.CatalogActivity;

public final class ProgressUpdate implements Runnable {
    public final int mode;
    public final CatalogActivity activity;
    public final GameInfo game;
    public final long start;
    public final long end;

    public ProgressUpdate(CatalogActivity activity, GameInfo game, long start, long end, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.game = game;
        this.start = start;
        this.end = end;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // A new array replaces any earlier pair stored for the same id.
                activity.checkProgress.put(game.id, new long[]{start, end});
                if (activity.selectedGame == game) {
                    activity.refreshDetails();
                }
                return;
            default:
                activity.downloadProgress.put(game.id, new long[]{start, end});
                if (activity.selectedGame == game) {
                    activity.refreshDetails();
                }
                return;
        }
    }
}
