package app.ui;

import android.app.AlertDialog;

/**
 * The phone pads' shared sessions, and the app's dialog look.
 */
public abstract class UIHelper {
    public static final Object sessionLock = new Object();
    public static final ClientSession[] sessions = new ClientSession[4];

    public static boolean isSlotActive(int slot) {
        ClientSession session = sessions[slot];
        // A phone that dropped keeps its slot a while, so it can come back to it.
        return session != null && (session.client != null
                || System.currentTimeMillis() - session.leftAt < PhonePad.RECONNECT_MILLIS);
    }

    public static void submit(Runnable task) {
        new Thread(task).start();
    }

    // The app's dialogs sit on the same dark rounded panel as the catalog's details.
    public static void styleDialog(AlertDialog dialog) {
        dialog.getWindow().setBackgroundDrawable(Ui.createRoundedRect(dialog.getContext(), 0xFF17152B, 0, 0, 14));
    }
}
