package app.ui;

import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import top.norlazo.return32.CatalogActivity;

/**
 * POST_TRACKING does network work and belongs on a background thread; POST_DOWNLOAD touches views
 * and belongs on the UI thread.
 */
public final class TrackTask implements Runnable {

	/**
	 * What this runnable does.
	 *
	 * POST_TRACKING: send a usage event to the server.
	 * POST_DOWNLOAD: apply a finished download to the UI.
	 */
	static final int POST_TRACKING = 0;
	static final int POST_DOWNLOAD = 1;

	public final int kind;

	public final CatalogActivity activity;
	public final GameInfo game;
	public final String text;

	// Builds a background work item.
	public TrackTask(CatalogActivity activity, String text, GameInfo game) {
		kind = POST_TRACKING;
		this.activity = activity;
		this.text = text;
		this.game = game;
	}

	/**
	 * Builds a UI update item.
	 *
	 * @param activity screen to refresh after the download state changes.
	 * @param game downloaded game.
	 * @param error error message placed in the shared error map, "cancelled" when
	 *        stopped, or null on success.
	 */
	public TrackTask(CatalogActivity activity, GameInfo game, String error) {
		kind = POST_DOWNLOAD;
		this.activity = activity;
		this.game = game;
		// The error shares the text field with the tracking event type; kind decides how it is
		// read.
		text = error;
	}

	@Override
	public void run() {
		switch (kind) {
			case POST_TRACKING:
				final String eventType = text;
				try {
					HttpURLConnection connection =
							(HttpURLConnection) new URL(activity.api.baseUrl + "events").openConnection();
					// Ten-second limits keep a failing server from holding the background thread
					// for long.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					try (OutputStream output = connection.getOutputStream()) {
						String payload = new JSONObject()
								.put("type", eventType)
								.put("game", game.id)
								.put("platform", "android")
								.toString();
						output.write(payload.getBytes(StandardCharsets.UTF_8));
					}
					// The status code is read only to complete the transfer.
					connection.getResponseCode();
					connection.disconnect();
				} catch (Exception ignored) {
					/* Tracking is best-effort and must never break the app. */
				}
				break;

			case POST_DOWNLOAD:
				final String error = text;
				// Running-state entries are cleared on every outcome, so the game no longer shows
				// as downloading.
				activity.downloads.remove(game.id);
				activity.downloadProgress.remove(game.id);
				activity.checkProgress.remove(game.id);
				// Cancellation is neither recorded as an error nor reported; only success queues a
				// background "download" event.
				if (error == null || error.equals("cancelled")) {
					if (error == null) {
						// Report a successful download to the server.
						activity.runInBackground(
								new TrackTask(activity, "download", game));
					}
				} else {
					activity.downloadErrors.put(game.id, error);
				}
				activity.refreshDetails();
				// The list row may not be on screen; its badge is updated only when it exists.
				View gameView = activity.gameViews.get(game.id);
				if (gameView != null) {
					activity.updateBadge(game, (TextView) gameView.findViewWithTag("badge"));
				}
				break;
		}
	}

}
