package app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * 10 (background): sign out, then kind 11 (UI) puts the account button back to "Sign in" and
 * drops this user's own stars from the summaries.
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
        switch (kind) {
            case 0: {
                // The hint covers the catalog in the root FrameLayout and keeps the keys until it
                // is closed: touches stop at it, and cards loading behind it cannot take the focus.
                FrameLayout container = new FrameLayout(activity);
                container.setBackgroundColor(0xE60C0B16);
                container.setClickable(true);
                container.setFocusableInTouchMode(true);
                activity.scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                LinearLayout panel = new LinearLayout(activity);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setBackground(Ui.createRoundedRect(activity, 0xFF221F45, 0, 0, 14));
                panel.setPadding(Ui.dpToPx(activity, 28), Ui.dpToPx(activity, 20), Ui.dpToPx(activity, 28), Ui.dpToPx(activity, 20));
                TextView heading = Ui.createTextView(activity, 22, 0xFFECEAFF, Ui.sansMediumTypeface);
                heading.setText("Ways to play");
                panel.addView(heading);
                // One line per IconView icon: gamepad, phone, TV remote, touch screen.
                String[] ways = {"A Bluetooth gamepad: pair it in the system settings.",
                        "Your phone as a joystick: choose Phone joystick and scan the code.",
                        "The TV remote: the D-pad and OK, in the games that allow it.",
                        "The touch screen: buttons on the screen of a phone or tablet."};
                for (int i = 0; i < 4; i++) {
                    LinearLayout way = new LinearLayout(activity);
                    way.setGravity(Gravity.CENTER_VERTICAL);
                    way.addView(new IconView(activity, i), new LinearLayout.LayoutParams(Ui.dpToPx(activity, 64), Ui.dpToPx(activity, 48)));
                    TextView line = Ui.createTextView(activity, 15, 0xFFECEAFF, Ui.sansTypeface);
                    line.setText(ways[i]);
                    way.addView(line, activity.marginlp(16, 0));
                    panel.addView(way, activity.marginlp(0, 12));
                }
                LinearLayout buttons = new LinearLayout(activity);
                TextView close = activity.addActionButton(buttons, "Got it", new HintClickListener(activity, container, this, 0));
                TextView never = activity.addActionButton(buttons, "Don't show again", new HintClickListener(activity, container, this, 1));
                LinearLayout.LayoutParams buttonslp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                buttonslp.topMargin = Ui.dpToPx(activity, 20);
                panel.addView(buttons, buttonslp);
                // BACK closes it from whichever of these holds the focus.
                HintKeyListener keys = new HintKeyListener(activity, container, this);
                container.setOnKeyListener(keys);
                close.setOnKeyListener(keys);
                never.setOnKeyListener(keys);
                container.addView(panel, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
                ((FrameLayout) activity.scrollView.getParent()).addView(container, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                // A TV focuses the first button; in touch mode the overlay itself takes the focus.
                if (!close.requestFocus()) container.requestFocus();
                return;
            }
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
                // The averages and counts stay; signed out, nobody's own rating is shown.
                for (Rating rating : activity.ratings.values()) rating.myRating = 0;
                activity.refreshDetails();
                return;
        }
    }
}
