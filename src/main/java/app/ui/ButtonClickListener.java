package app.ui;

import android.view.View;

import top.norlazo.return32.CatalogActivity;

/**
 * Every catalog button: 0 Rate, 1 Share, 2 Report, 3 genre, 4 Phone joystick, 5 account,
 * 6 Credits, 7 action, 8 Delete, 9 search, 10 Clear card, 11 Website.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public final CatalogActivity activity;
    public final int kind;

    public ButtonClickListener(CatalogActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        final CatalogActivity activity = this.activity;
        final GameInfo game = activity.selectedGame;
        switch (kind) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7: {
                GameDownloader running = (GameDownloader) activity.downloads.get(game.id);
                // During a download the button reads Cancel; the downloader posts the outcome.
                if (running != null) {
                    running.cancelled = true;
                    return;
                }
                boolean installed = activity.gameStore.isInstalled(game);
                // Play when installed and up to date, or when an update failed (the button then
                // reads Play and the installed copy is kept).
                if (installed && (!activity.gameStore.hasUpdate(game)
                        || activity.downloadErrors.containsKey(game.id))) {
                    // These are the extras EmulatorActivity reads to start and sync the game.
                    android.content.Intent intent = new android.content.Intent(
                            activity, top.norlazo.return32.EmulatorActivity.class)
                            .putExtra("rom", activity.gameStore.gameFile(game).getAbsolutePath())
                            .putExtra("title", game.title)
                            .putExtra("id", game.id)
                            .putExtra("zipped", game.zipped);
                    // The memory card is uploaded on the next onResume.
                    activity.pendingGame = game;
                    activity.startActivity(intent);
                    return;
                }
                // Download, Retry and Update all start a downloader; an earlier error is cleared.
                activity.downloadErrors.remove(game.id);
                GameDownloader downloader = new GameDownloader(game, activity.gameStore, activity);
                activity.downloads.put(game.id, downloader);
                downloader.start();
                activity.refreshDetails();
                return;
            }
            case 8:
                // The first click arms, the next one removes the game's files.
                if (!activity.deleteArmed) {
                    activity.deleteArmed = true;
                } else {
                    activity.deleteArmed = false;
                    activity.gameStore.archiveFile(game).delete();
                    activity.gameStore.checksumFile(game).delete();
                    activity.gameStore.partFile(game).delete();
                    activity.downloadErrors.remove(game.id);
                    // The button hides once the game is gone, so focus moves to the action button.
                    activity.actionButton.requestFocus();
                }
                activity.refreshDetails();
                return;
            case 9:
                return;
            case 10:
                // The same two steps as Delete, for the game's memory card and its sync record.
                if (!activity.clearArmed) {
                    activity.clearArmed = true;
                } else {
                    activity.clearArmed = false;
                    EmulatorState.getSaveFile(activity, game).delete();
                    EmulatorState.getSyncFile(activity, game).delete();
                    activity.actionButton.requestFocus();
                }
                activity.refreshDetails();
                return;
            default:
                return;
        }
    }
}
