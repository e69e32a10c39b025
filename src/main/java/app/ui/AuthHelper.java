package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import top.norlazo.return32.CatalogActivity;

/**
 * The signed-in session, kept in the app's preferences.
 */
public abstract class AuthHelper {

    // What post says when the server cannot be reached; only then a failed renewal keeps the
    // session.
    static final String OFFLINE = "no connection to the server";

    // The profile (name, nickname, email), or null when signed out.
    public static JSONObject loadProfile(Context context) {
        String profile = context.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("profile", null);
        try {
            return profile == null ? null : new JSONObject(profile);
        } catch (JSONException e) {
            // An unreadable profile counts as signed out.
            return null;
        }
    }

    // A token that still holds, or null when signed out.
    // Synchronized, so background tasks that find it run out renew it once and not over each other.
    public static synchronized String getValidAccessToken(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        String refresh = prefs.getString("refresh_token", null);
        if (refresh == null) return null;
        if (System.currentTimeMillis() >= prefs.getLong("expires_at", 0L)) {
            try {
                // Run out: the refresh token asks for a new one, which post keeps.
                post(context, "auth/refresh", "refresh_token", refresh);
            } catch (ApiException e) {
                // A refusal ends the session; without a connection it is kept for a later try.
                if (!OFFLINE.equals(e.getMessage())) signOut(context);
                return null;
            }
        }
        return prefs.getString("access_token", null);
    }

    public static void signOut(Context context) {
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Posts the name/value pairs to an auth route (auth/login, register, refresh, forgot) and keeps
     * the session the answer brings, if any. It sends no token, so it never calls
     * getValidAccessToken, which renews through here.
     *
     * @throws ApiException with the server's message (wrong password, email taken...) or OFFLINE.
     */
    public static void post(Context context, String route, String... fields) throws ApiException {
        // Read before sending, so the token is taken as run out no later than the server does.
        long sent = System.currentTimeMillis();
        int status;
        JSONObject answer;
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < fields.length; i += 2) body.put(fields[i], fields[i + 1]);
            HttpURLConnection connection = (HttpURLConnection) new URL(new ApiClient(context, null).baseUrl + route).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            // Errors carry their {"error": ...} on the error stream.
            answer = new JSONObject(new String(EmulatorState.readStream(
                    status < 400 ? connection.getInputStream() : connection.getErrorStream()), StandardCharsets.UTF_8));
            connection.disconnect();
        } catch (Exception e) {
            throw new ApiException(OFFLINE);
        }
        if (status != HttpURLConnection.HTTP_OK) {
            throw new ApiException(answer.optString("error", "the server could not do it, please try later"));
        }
        // Register, login and refresh answer a session; forgot answers {}.
        if (answer.has("access_token")) {
            context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                    .putString("access_token", answer.optString("access_token"))
                    .putString("refresh_token", answer.optString("refresh_token"))
                    .putLong("expires_at", sent + answer.optLong("expires_in") * 1000L)
                    .putString("profile", String.valueOf(answer.optJSONObject("profile")))
                    .apply();
        }
    }

    // Removes the controls hint; hide keeps it from showing again.
    public static void dismissHint(Activity activity, FrameLayout container, ActivityTask task, boolean hide) {
        ((ViewGroup) container.getParent()).removeView(container);
        if (hide) activity.getSharedPreferences("controls_hint", Context.MODE_PRIVATE).edit().putBoolean("hidden", true).apply();
        // The cards may take the focus again: the selected game's card, or else the first one.
        CatalogActivity catalog = task.activity;
        catalog.scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        View card = catalog.selectedGame != null ? catalog.gameViews.get(catalog.selectedGame.id) : null;
        if (card == null && catalog.gameRow.getChildCount() > 0) card = catalog.gameRow.getChildAt(0);
        if (card != null) card.requestFocus();
    }
}
