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
        switch (kind) {
            case 0:
                // Signing out needs no server: the session is only kept here.
                AuthHelper.signOut(activity);
                activity.buildScreen();
                return;
            case 1:
                new StyledDialogBuilder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Delete your account?")
                        .setMessage("Your ratings and memory cards on the server go with it. This cannot be undone.")
                        .setPositiveButton("Delete", new DialogClickListener2(activity, 2))
                        .setNegativeButton("Cancel", null).show();
                return;
            case 3:
            case 5:
                // buildScreen keeps the typed email across the switch.
                activity.creatingAccount = kind == 5;
                activity.buildScreen();
                return;
            case 6: {
                String email = activity.emailField.getText().toString().trim();
                // The same check and message as submitForm's.
                if (!email.contains("@") || email.indexOf('.', email.indexOf('@')) < 0) {
                    activity.showStatus("Type the email of your account.", 0xFFFF7A7A);
                    activity.emailField.requestFocus();
                    return;
                }
                activity.busy = true;
                activity.showStatus("Sending a reset link…", 0xFF8F8CB3);
                new Thread(new SignInTask(activity, false, null, email, null)).start();
                return;
            }
            case 7:
                activity.finish();
                return;
            default:
                // 2 Create account and 4 Sign in: submitForm reads the mode from creatingAccount.
                activity.submitForm();
                return;
        }
    }
}
