package app.ui;

import top.norlazo.return32.AccountActivity;

/**
 * Signs in or registers on its own thread, then shows the outcome. With a null password it asks
 * for a password reset for the email instead.
 */
public final class SignInTask implements Runnable {
    public final AccountActivity activity;
    public final boolean register;
    public final String name;
    public final String email;
    public final String password;

    public SignInTask(AccountActivity activity, boolean register, String name, String email, String password) {
        this.activity = activity;
        this.register = register;
        this.name = name;
        this.email = email;
        this.password = password;
    }

    @Override
    public final void run() {
        AccountTask outcome = new AccountTask(activity, 2);
        try {
            if (password == null) {
                AuthHelper.post(activity, "auth/forgot", "email", email);
                outcome.message = "If " + email + " has an account, a link to reset its password is on its way.";
            } else {
                // The server reads the name only when registering; the session is kept by post.
                AuthHelper.post(activity, register ? "auth/register" : "auth/login",
                        "name", name, "email", email, "password", password);
            }
        } catch (ApiException e) {
            // Wrong password, email taken, no connection: the screen stays and says why.
            outcome.failed = true;
            outcome.message = e.getMessage();
        }
        activity.runOnUiThread(outcome);
    }
}
