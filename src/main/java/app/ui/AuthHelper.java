package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import top.norlazo.return32.CatalogActivity;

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
        ((ViewGroup) container.getParent()).removeView(container);
        if (hide) activity.getSharedPreferences("controls_hint", Context.MODE_PRIVATE).edit().putBoolean("hidden", true).apply();
        // The cards may take the focus again: the selected game's card, or else the first one.
        CatalogActivity catalog = task.activity;
        catalog.scrollView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        View card = catalog.selectedGame != null ? (View) catalog.gameViews.get(catalog.selectedGame.id) : null;
        if (card == null && catalog.gameRow.getChildCount() > 0) card = catalog.gameRow.getChildAt(0);
        if (card != null) card.requestFocus();
    }
}
