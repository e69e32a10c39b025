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
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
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
