package app.ui;

import android.view.View;

import top.norlazo.return32.AccountActivity;

/**
 * Kind 0: deletes the account of an AccountActivity; kind 1: gives a view the focus.
 * Kind 2 (UI): ends an account request: clears busy, rebuilds the screen unless it failed, and
 * shows the message when there is one.
 */
public final class AccountTask implements Runnable {
    public final Object target;
    public final int kind;
    // Kind 2's outcome, set before it is posted.
    public boolean failed;
    public String message;

    public AccountTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AccountActivity activity = (AccountActivity) target;
                AccountTask outcome = new AccountTask(activity, 2);
                try {
                    new ApiClient(activity, null).request("DELETE", "account", null, true);
                    // Gone on the server, so the session here goes too.
                    AuthHelper.signOut(activity);
                    outcome.message = "Your account is deleted.";
                } catch (ApiException e) {
                    outcome.failed = true;
                    outcome.message = e.getMessage();
                }
                activity.runOnUiThread(outcome);
                return;
            }
            case 2: {
                AccountActivity activity = (AccountActivity) target;
                activity.busy = false;
                if (!failed) {
                    // After an account is created, a later sign-out or deletion shows sign-in.
                    activity.creatingAccount = false;
                    activity.buildScreen();
                }
                if (message != null) activity.showStatus(message, failed ? 0xFFFF7A7A : 0xFF59D3A8);
                return;
            }
            default:
                ((View) target).requestFocus();
                return;
        }
    }
}
