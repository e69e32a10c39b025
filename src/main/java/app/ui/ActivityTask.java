package app.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import top.norlazo.return32.CatalogActivity;

/**
 * The catalog screen's own jobs; kind picks the job and the thread it expects.
 *
 * 0 (UI): the controls hint over the catalog.
 * 1, 3, 7 (background): load the rating summaries, with this user's own when signed in.
 * 2 (background): load the catalog, cache it, and hand it to kind 5, or report with kind 6.
 * 4 (UI): refresh the detail panel after the memory-card upload.
 * 5 (UI): show the loaded catalog. 6 (UI): say that it could not be loaded.
 * 8 (UI): show the loaded rating summaries.
 * 10 (background): sign out, then kind 11 (UI) puts the account button back to "Sign in".
 * 12 (UI): show the payload, a failed rating's or report's message, on the message line.
 */
public final class ActivityTask implements Runnable {
    public final CatalogActivity activity;
    public final int kind;
    public final Object payload;

    public ActivityTask(CatalogActivity activity, int kind) {
        this(activity, kind, null);
    }

    public ActivityTask(CatalogActivity activity, int kind, Object payload) {
        this.activity = activity;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        final CatalogActivity activity = this.activity;
        switch (kind) {
            case 0:
                return;
            case 1:
            case 3:
            case 7:
                HashMap<String, Rating> loaded = new HashMap<>();
                try {
                    JSONObject all = activity.api.request("GET", "ratings", null, false).getJSONObject("ratings");
                    for (Iterator<String> ids = all.keys(); ids.hasNext(); ) {
                        String id = ids.next();
                        loaded.put(id, Rating.fromJson(all.getJSONObject(id)));
                    }
                } catch (Exception e) {
                    // Without the server the summaries stay as they were.
                    return;
                }
                activity.mainHandler.post(new ActivityTask(activity, 8, loaded));
                return;
            case 2:
                try {
                    byte[] data = CatalogActivity.downloadBytes(activity.baseUrl + "catalog.json");
                    // Parsed before it is cached, so a damaged answer never replaces a good copy.
                    ArrayList<GameInfo> games = GameInfo.parseGames(new String(data, StandardCharsets.UTF_8), activity.baseUrl);
                    try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "catalog.json"))) {
                        out.write(data);
                    }
                    activity.mainHandler.post(new ActivityTask(activity, 5, games));
                } catch (Exception e) {
                    activity.mainHandler.post(new ActivityTask(activity, 6));
                }
                return;
            case 4:
                activity.refreshDetails();
                return;
            case 5:
                activity.allGames = (ArrayList) payload;
                activity.refreshList();
                activity.messageText.setVisibility(android.view.View.GONE);
                return;
            case 6:
                // The cached copy, when there is one, stays on screen.
                activity.showMessage(activity.allGames.isEmpty()
                        ? "Could not load the catalog. Check the connection and try again."
                        : "Could not update the catalog; showing the saved copy.", 0xFFFF7A7A);
                return;
            case 8:
                activity.ratings.putAll((HashMap) payload);
                activity.refreshDetails();
                return;
            case 10:
                AuthHelper.signOut(activity);
                activity.mainHandler.post(new ActivityTask(activity, 11));
                return;
            case 12:
                activity.showMessage((String) payload, 0xFFFF7A7A);
                return;
            default:
                activity.accountButton.setText("Sign in");
                activity.refreshDetails();
                return;
        }
    }
}
