/*
 * Holds one catalog game and builds the list from the catalog JSON, whose "games" array holds one
 * object per game. Download, cover and screenshot paths are turned into URLs by prefixing apiBase.
 * formatSize and getControlsText produce display text from the sizes and the input tags.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameInfo {
    public String id;
    public String title;
    public String author;
    public String genre;
    public String version;
    public String description;
    public String controls;
    public int year;
    public long size;
    public long downloadSize;
    public String sha256;
    public final ArrayList<String> inputs = new ArrayList<>();
    public String downloadUrl;
    public boolean zipped;
    public String coverUrl;
    public final ArrayList<String> screenshots = new ArrayList<>();

    /**
     * Sizes use decimal megabytes with a dot decimal point: 2_345_678 gives "2.3 MB", and
     * 12_600_000 gives "13 MB".
     */
    public static String formatSize(long bytes) {
        return bytes >= 10_000_000
                ? String.format(Locale.ROOT, "%.0f MB", bytes / 1e6)
                : String.format(Locale.ROOT, "%.1f MB", bytes / 1e6);
    }

    /**
     * id, title, size, sha256 and cover are required, plus either "download" with "download_size"
     * or "rom". A missing one throws JSONException, which ends the whole parse. Optional text
     * fields fall back to the opt defaults.
     */
    public static ArrayList<GameInfo> parseGames(String json, String apiBase) throws JSONException {
        JSONArray array = new JSONObject(json).getJSONArray("games");
        ArrayList<GameInfo> games = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            GameInfo g = new GameInfo();
            g.id = o.getString("id");
            g.title = o.getString("title");
            g.author = o.optString("author");
            g.genre = o.optString("genre");
            g.version = o.optString("version");
            g.description = o.optString("description");
            g.controls = o.optString("controls");
            g.year = o.optInt("year");
            g.size = o.getLong("size");
            g.sha256 = o.getString("sha256");
            JSONArray input = o.optJSONArray("input");
            if (input != null) {
                for (int j = 0; j < input.length(); j++) g.inputs.add(input.getString(j));
            }
            if (o.has("download")) {
                g.downloadUrl = apiBase + o.getString("download");
                g.downloadSize = o.getLong("download_size");
                // Only a download URL ending in ".zip" marks the game as zipped; a "rom" entry is
                // never zipped.
                g.zipped = g.downloadUrl.endsWith(".zip");
            } else {
                g.downloadUrl = apiBase + o.getString("rom");
                g.downloadSize = g.size;
            }
            g.coverUrl = apiBase + o.getString("cover");
            JSONArray shots = o.optJSONArray("screenshots");
            if (shots != null) {
                for (int j = 0; j < shots.length(); j++) {
                    g.screenshots.add(apiBase + shots.getString(j));
                }
            }
            // Entries whose id has anything but lowercase letters, digits, "_" or "-" are dropped
            // silently; ids are used directly in file names such as the save file.
            if (g.id.matches("[a-z0-9_-]+")) games.add(g);
        }
        return games;
    }

    /**
     * Known tags become labels separated by five spaces, and unknown tags are skipped. For
     * example, ["gamepad","tv_remote"] gives "🎮 Gamepad     📺 TV remote" plus a newline and the
     * controls text; with no known tag, only the controls text is returned.
     */
    public final String getControlsText() {
        StringBuilder built = new StringBuilder();
        for (String tag : this.inputs) {
            String label = tag.equals("gamepad") ? "🎮 Gamepad"
                    : tag.equals("tv_remote") ? "📺 TV remote"
                    : null;
            if (label == null) continue;
            if (built.length() > 0) built.append("     ");
            built.append(label);
        }
        String text = built.toString();
        return text.isEmpty() ? this.controls : text + "\n" + this.controls;
    }
}
