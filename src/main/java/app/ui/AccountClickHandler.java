package app.ui;

import android.view.View;

import top.norlazo.return32.AccountActivity;

/**
 * The account screen's buttons: 0 Sign out, 1 Delete account, 2 Create account, 3 I have an
 * account, 4 Sign in, 5 Create account (switch form), 6 Forgot password, 7 Back.
 */
public final class AccountClickHandler implements View.OnClickListener {
    public final AccountActivity activity;
    public final int kind;

    public AccountClickHandler(AccountActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
    }
}
