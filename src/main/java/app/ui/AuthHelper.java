package app.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * The signed-in session, kept in the app's preferences.
 */
public abstract class AuthHelper {

    // The profile (name, nickname, email), or null when signed out.
    public static JSONObject loadProfile(Context context) {
        return null;
    }

    // A token that still holds, or null when signed out.
    public static String getValidAccessToken(Context context) {
        return null;
    }

    public static void signOut(Context context) {
    }

    // Removes the controls hint; hide keeps it from showing again.
    public static void dismissHint(Activity activity, FrameLayout container, ActivityTask task, boolean hide) {
    }
}
