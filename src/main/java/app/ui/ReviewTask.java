package app.ui;

import top.norlazo.return32.CatalogActivity;

/**
 * BUILD_SAVE_CARD hashes a file and may upload, so it runs off the UI thread and hands back
 * through runOnUiThread.
 */
public final class ReviewTask implements Runnable {

	/**
	 * What this runnable does.
	 *
	 * BUILD_SAVE_CARD: upload changed save data, then continue on the UI thread.
	 * Any other kind: show the confirmation after a review request.
	 */
	static final int BUILD_SAVE_CARD = 0;

	public final int kind;

	public final CatalogActivity activity;
	public final GameInfo game;

	// Builds a work item tied to one game.
	public ReviewTask(CatalogActivity activity, GameInfo game, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.game = game;
	}

	@Override
	public void run() {
		switch (kind) {
			case BUILD_SAVE_CARD:
				String accessToken = AuthHelper.getValidAccessToken(activity);
				// Without a session or save data the sync is skipped, but the UI step below still
				// runs.
				if (accessToken != null && EmulatorState.hasSaveData(activity, game)) {
					// Upload only when the save file no longer matches the last synced hash.
					String[] syncInfo = EmulatorState.readSyncInfo(activity, game);
					// No stored sync info counts as never synced; otherwise syncInfo[0] is
					// compared with the current file hash.
					if (syncInfo == null || !syncInfo[0].equals(
							EmulatorState.hashFile(EmulatorState.getSaveFile(activity, game)))) {
						try {
							EmulatorState.uploadCard(activity, game, accessToken);
						} catch (Exception ignored) {
							/* A failed upload is ignored. */
						}
					}
				}
				// Reached on every path: synced, unchanged, skipped or failed upload.
				activity.runOnUiThread(new ActivityTask(activity, 4));
				break;

			default:
				activity.showMessage("Thanks, we will review " + game.title + ".", 0xFF59D3A8);
				break;
		}
	}

}
