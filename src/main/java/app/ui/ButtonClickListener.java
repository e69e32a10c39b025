package app.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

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
        final GameInfo game = activity.selectedGame;
        switch (kind) {
            case 0: {
                if (!activity.requireSignIn("rate games")) return;
                Rating rating = activity.ratings.get(game.id);
                // Row i is i + 1 stars; the user's own rating starts checked, else no row (-1).
                int[] choice = {rating != null ? rating.myRating - 1 : -1};
                String[] rows = new String[5];
                for (int i = 0; i < 5; i++) rows[i] = "\u2605\u2605\u2605\u2605\u2605".substring(0, i + 1) + "  " + ApiClient.RATING_LABELS[i + 1];
                activity.newDialog().setTitle("Rate " + game.title)
                        .setSingleChoiceItems(rows, choice[0], new DialogClickListener2(choice, 0))
                        .setPositiveButton("Send", new SendDialogListener(activity, game, choice, 0))
                        .setNegativeButton("Cancel", null).show();
                return;
            }
            case 1: {
                // A phone that scans the code opens the game's page; the address is written below.
                String url = activity.gamePageUrl(game);
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView code = new ImageView(activity);
                code.setImageBitmap(CatalogActivity.createQrCode(url));
                box.addView(code, new LinearLayout.LayoutParams(Ui.dpToPx(activity, 240), Ui.dpToPx(activity, 240)));
                TextView address = Ui.createTextView(activity, 14, 0xFFECEAFF, Ui.sansTypeface);
                address.setText(url);
                address.setGravity(Gravity.CENTER);
                box.addView(address);
                // Scrolls when a short screen cannot hold the code and the address.
                ScrollContainer scroll = new ScrollContainer(activity);
                scroll.addView(box);
                activity.newDialog().setTitle("Share " + game.title).setMessage("Scan the code with a phone to open the game's page.")
                        .setView(scroll).setPositiveButton("Close", null).show();
                return;
            }
            case 2: {
                if (!activity.requireSignIn("report a game")) return;
                // The first reason starts checked, so the index always names a reason.
                int[] choice = {0};
                activity.newDialog().setTitle("Report " + game.title)
                        .setSingleChoiceItems(ApiClient.REPORT_REASON_LABELS, 0, new DialogClickListener2(choice, 1))
                        .setPositiveButton("Send", new SendDialogListener(activity, game, choice, 1))
                        .setNegativeButton("Cancel", null).show();
                return;
            }
            case 3: {
                // Row 0 is "All genres"; the current genre starts checked, none giving row 0.
                ArrayList<String> genres = CatalogActivity.collectGenres(activity.allGames);
                ArrayList<String> rows = new ArrayList<>(genres);
                rows.add(0, "All genres");
                activity.newDialog().setTitle("Genre")
                        .setSingleChoiceItems(rows.toArray(new String[0]), genres.indexOf(activity.genreFilter) + 1,
                                new OptionClickListener(activity, genres, 0)).show();
                return;
            }
            case 4: {
                // The phone joystick dialog: the picture, the pad page's address as a QR code and as
                // text, and who plays in each slot with a button per phone that disconnects it.
                // Opening it turns the phone pad on for the emulator.
                activity.getSharedPreferences("phonepad", Context.MODE_PRIVATE).edit().putBoolean("on", true).apply();
                GamepadRegistry.register(activity, false);
                String address = PhonePad.address(activity);
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(Ui.dpToPx(activity, 24), 0, Ui.dpToPx(activity, 24), 0);
                box.addView(new ConnectionView(activity));
                LinearLayout codeRow = new LinearLayout(activity);
                codeRow.setGravity(Gravity.CENTER_VERTICAL);
                ImageView code = new ImageView(activity);
                code.setImageBitmap(CatalogActivity.createQrCode(address));
                codeRow.addView(code, new LinearLayout.LayoutParams(Ui.dpToPx(activity, 140), Ui.dpToPx(activity, 140)));
                LinearLayout side = new LinearLayout(activity);
                side.setOrientation(LinearLayout.VERTICAL);
                TextView how = Ui.createTextView(activity, 14, 0xFF8F8CB3, Ui.sansTypeface);
                how.setText("Scan the code with a phone on the same Wi-Fi, or open");
                side.addView(how);
                TextView link = Ui.createTextView(activity, 18, 0xFFECEAFF, Ui.sansMediumTypeface);
                link.setText(address);
                side.addView(link);
                TextView status = Ui.createTextView(activity, 14, 0xFF8F8CB3, Ui.sansTypeface);
                side.addView(status, activity.marginlp(0, 8));
                LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                sideParams.leftMargin = Ui.dpToPx(activity, 16);
                codeRow.addView(side, sideParams);
                box.addView(codeRow);
                TextView[] rows = new TextView[4];
                TextView[] disconnect = new TextView[4];
                for (int i = 0; i < 4; i++) {
                    LinearLayout row = new LinearLayout(activity);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    rows[i] = Ui.createTextView(activity, 15, 0xFF8F8CB3, Ui.sansTypeface);
                    row.addView(rows[i], new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    disconnect[i] = Ui.createButton(activity, "Disconnect", false);
                    disconnect[i].setMinWidth(0);
                    disconnect[i].setOnClickListener(new PhoneSlotClickListener(i));
                    row.addView(disconnect[i]);
                    box.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                }
                android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
                scroll.addView(box);
                AlertDialog dialog = activity.newDialog().setTitle("Phone joystick").setView(scroll)
                        .setPositiveButton("Done", null).show();
                // Fills the rows now and then follows the phones and gamepads until the dialog closes.
                new StatusUpdater(activity, dialog, status, rows, disconnect).run();
                return;
            }
            case 5: {
                // Signed out, the account screen opens; signed in, it is offered with sign out.
                org.json.JSONObject profile = AuthHelper.loadProfile(activity);
                if (profile == null) {
                    activity.startActivity(new android.content.Intent(activity, top.norlazo.return32.AccountActivity.class));
                    return;
                }
                activity.newDialog().setTitle("Signed in as " + profile.optString("email"))
                        .setPositiveButton("Account", new DialogClickListener(activity, 2))
                        .setNegativeButton("Sign out", new DialogClickListener(activity, 0)).show();
                return;
            }
            case 6:
                // The catalog site's credits page.
                showPage("Credits", activity.baseUrl + "credits.html");
                return;
            case 7: {
                GameDownloader running = activity.downloads.get(game.id);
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
            case 9: {
                // The field starts with the current query, and every edit filters the row at once.
                EditText field = new EditText(activity);
                field.setSingleLine(true);
                field.setText(activity.searchQuery);
                field.setSelection(field.length());
                field.addTextChangedListener(new SearchTextWatcher(activity));
                // Cancel and BACK put back the query the dialog opened with.
                AlertDialog dialog = activity.newDialog().setTitle("Search games").setView(field)
                        .setPositiveButton("Search", new OptionClickListener(activity, field, 1))
                        .setNeutralButton("Clear", new DialogClickListener(activity, 1))
                        .setNegativeButton("Cancel", new OptionClickListener(activity, activity.searchQuery, 2))
                        .setOnCancelListener(new RestoreQueryCancelListener(activity, activity.searchQuery)).show();
                dialog.setOnKeyListener(new DialogEnterKeyListener(dialog, dialog.getButton(AlertDialog.BUTTON_POSITIVE)));
                return;
            }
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
                // The selected game's page on the catalog site, shown like the credits.
                showPage(game.title, activity.gamePageUrl(game));
                return;
        }
    }

    // A dialog with a page of the catalog site; the client keeps it on that page and the D-pad
    // scrolls it.
    public final void showPage(String title, String url) {
        WebView page = new WebView(activity);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebViewClient(new PageLoadClient());
        page.loadUrl(url);
        activity.newDialog().setTitle(title).setView(page).setPositiveButton("Close", null)
                .setOnKeyListener(new ScrollKeyListener(page)).show();
    }
}
