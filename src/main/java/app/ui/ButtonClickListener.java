package app.ui;

import android.view.View;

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
        final CatalogActivity activity = this.activity;
        final GameInfo game = activity.selectedGame;
        switch (kind) {
            case 0: {
                if (!activity.requireSignIn("rate games")) return;
                Rating rating = (Rating) activity.ratings.get(game.id);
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
            case 1:
                return;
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
            case 3:
                return;
            case 4:
                return;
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
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 10:
                return;
            default:
                return;
        }
    }
}
