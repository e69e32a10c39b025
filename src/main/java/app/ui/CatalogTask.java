/*
 * Runs one catalog job chosen by kind, with three untyped payload slots whose meaning depends on
 * that kind. A thumbnail job fills a cache file if needed, decodes it and posts a UiUpdateTask to
 * the activity's main handler. A package job parses metadata.json from a game zip and posts a
 * second CatalogTask of kind UI_LOAD_PACKAGE. That task caches the result, clears the pending load
 * and refreshes only if the selection is unchanged. Kinds other than 0, 1 and 2 record a rating
 * and show a thank-you message.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

import top.norlazo.return32.CatalogActivity;

public final class CatalogTask implements Runnable {

	/**
	 * What this runnable does.
	 *
	 * LOAD_THUMBNAIL: download a cover thumbnail unless it is cached, then show it.
	 * LOAD_PACKAGE: read the metadata of a downloaded game archive.
	 * UI_LOAD_PACKAGE: take the package details, or null, back on the UI thread.
	 * Any other kind: take the result of a rating request back on the UI thread.
	 */
	static final int LOAD_THUMBNAIL = 0;
	static final int LOAD_PACKAGE = 1;
	static final int UI_LOAD_PACKAGE = 2;

	public final int kind;

	public final CatalogActivity activity;
	/**
	 * For thumbnails the slots hold the file, url and image view. For package loads they hold the
	 * file, id and expected game, and after the hand-off the details, id and expected game. For
	 * ratings they hold the game, the summary and the choice array.
	 */
	public final Object payloadA;
	public final Object payloadB;
	public final Object payloadC;

	// Builds a work item of the given kind.
	public CatalogTask(CatalogActivity activity,
			Object payloadA, Object payloadB,
			Object payloadC, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.payloadA = payloadA;
		this.payloadB = payloadB;
		this.payloadC = payloadC;
	}

	/**
	 * Builds a UI update item.
	 *
	 * @param activity screen that owns the update.
	 * @param gameId game whose details are ready.
	 * @param details loaded details.
	 * @param expected selected game expected by the request.
	 */
	public CatalogTask(CatalogActivity activity,
			String gameId, GameDetails details, GameInfo expected) {
		// The slots are filled in the order the UI_LOAD_PACKAGE case reads them back: details in
		// A, id in B, expected game in C.
		kind = UI_LOAD_PACKAGE;
		this.activity = activity;
		payloadC = expected;
		payloadB = gameId;
		payloadA = details;
	}

	@Override
	public void run() {
		switch (kind) {
			case LOAD_THUMBNAIL:
				final File cacheFile = (File) payloadA;
				final String url = (String) payloadB;
				final ImageView imageView = (ImageView) payloadC;
				Bitmap bitmap = null;
				try {
					// An existing cache file is used as is; only a missing one is downloaded and
					// written first.
					if (!cacheFile.exists()) {
						byte[] data = CatalogActivity.downloadBytes(url);
						try (FileOutputStream output = new FileOutputStream(cacheFile)) {
							output.write(data);
						}
					}
					// decodeFile gives null for data it cannot decode, so the UI side can get a
					// null bitmap as well as after an IOException.
					bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
				} catch (IOException ignored) {
					bitmap = null;
				}
				activity.mainHandler.post(new UiUpdateTask(url, imageView, bitmap));
				break;

			case LOAD_PACKAGE:
				final File file = (File) payloadA;
				final String id = (String) payloadB;
				final GameInfo expected = (GameInfo) payloadC;
				GameDetails details = null;
				// Files that are absent or not named .zip leave details null, but a result is
				// still posted so the pending load is cleared.
				if (file.exists() && file.getName().endsWith(".zip")) {
					try (ZipFile zip = new ZipFile(file)) {
						ZipEntry metadataEntry = zip.getEntry("metadata.json");
						// Metadata is read only up to 256 * 1024 = 262144 bytes; an unknown size
						// (-1) also passes this check.
						if (metadataEntry != null && metadataEntry.getSize() <= 256 * 1024) {
							JSONObject json = new JSONObject(
									new String(GameDetails.readEntry(zip, metadataEntry), "UTF-8"));
							details = new GameDetails();
							details.screenshots = new ArrayList<>();
							details.title = json.optString("title", null);
							details.author = json.optString("author", null);
							details.description = json.optString("description", null);
							details.releaseDate = json.optString("release_date", null);
							details.license = json.optString("license", null);
							details.version = json.optString("version", null);
							details.category = json.optString("genre", null);
							details.coverPath = json.optString("cover", null);
							JSONArray screenshots = json.optJSONArray("screenshots");
							if (screenshots != null) {
								for (int i = 0; i < screenshots.length(); i++) {
									details.screenshots.add(screenshots.getString(i));
								}
							}
							// With no screenshots the cover is tried first. If the chosen image
							// fails to load, the cover is tried unless it was the path just
							// attempted.
							String firstScreenshot = details.screenshots.isEmpty()
									? details.coverPath : details.screenshots.get(0);
							details.artwork = GameDetails.loadArtwork(zip, firstScreenshot);
							if (details.artwork == null && firstScreenshot != null
									&& !firstScreenshot.equals(details.coverPath)) {
								details.artwork = GameDetails.loadArtwork(zip, details.coverPath);
							}
						}
					} catch (Exception ignored) {
						// Any error while reading the archive drops partially filled details.
						details = null;
					}
				}
				activity.mainHandler.post(new CatalogTask(activity, id, details, expected));
				break;

			case UI_LOAD_PACKAGE:
				final GameDetails loaded = (GameDetails) payloadA;
				final String packageId = (String) payloadB;
				GameInfo selected = (GameInfo) payloadC;
				activity.detailCache.put(packageId, loaded);
				activity.pendingLoads.remove(packageId);
				// This is a reference check: the refresh happens only if the user still has the
				// same GameInfo object selected that was captured when the load started.
				if (activity.selectedGame == selected) {
					activity.refreshDetails();
				}
				break;

			default:
				final Rating summary = (Rating) payloadB;
				final GameInfo ratedGame = (GameInfo) payloadA;
				// choice[0] is a zero-based star index, so 0 gives "1 star." and 3 gives "4
				// stars.".
				final int[] choice = (int[]) payloadC;
				activity.ratings.put(ratedGame.id, summary);
				activity.refreshDetails();
				activity.showMessage(
						"Thanks! You gave " + ratedGame.title + " "
								+ (choice[0] + 1) + (choice[0] == 0 ? " star." : " stars."),
						0xFF59D3A8);
				break;
		}
	}

}
