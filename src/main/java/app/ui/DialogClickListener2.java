package app.ui;

import android.content.DialogInterface;

import top.norlazo.return32.AccountActivity;

// Records a radio choice into a one-element array, or confirms account deletion.
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kinds 0 and 1 both store the chosen row index in target[0], so target must be an int[]
        // of length at least 1. Any other kind requires target to be an AccountActivity.
        switch (kind) {
            case 0:
            case 1:
                ((int[]) target)[0] = which;
                return;
            default:
                AccountActivity activity = (AccountActivity) target;
                // busy and the status message are set on the calling thread before AccountTask
                // starts on a new thread.
                activity.busy = true;
                activity.showStatus("Deleting your account…", 0xFF8F8CB3);
                new Thread(new AccountTask(activity, 0)).start();
                return;
        }
    }
}
