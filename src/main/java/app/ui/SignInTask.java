package app.ui;

import top.norlazo.return32.AccountActivity;

/**
 * Signs in or registers on its own thread, then shows the outcome.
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
    }
}
