package app.ui;

import android.app.AlertDialog;

/**
 * The phone pads' shared sessions, and the app's dialog look.
 */
public abstract class UIHelper {
    public static final Object sessionLock = new Object();
    public static final ClientSession[] sessions = new ClientSession[4];

    public static boolean isSlotActive(int slot) {
        return sessions[slot] != null;
    }

    public static void submit(Runnable task) {
        new Thread(task).start();
    }

    public static void styleDialog(AlertDialog dialog, Object unused) {
    }
}
