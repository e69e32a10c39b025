package app.ui;

import android.view.View;

/**
 * Kind 0: deletes the account of an AccountActivity; kind 1: gives a view the focus.
 */
public final class ServerTask2 implements Runnable {
    public final Object target;
    public final int kind;

    public ServerTask2(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                return;
            default:
                ((View) target).requestFocus();
                return;
        }
    }
}
