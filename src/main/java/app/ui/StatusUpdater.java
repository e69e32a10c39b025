package app.ui;

import android.app.AlertDialog;
import android.view.InputDevice;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import top.norlazo.return32.CatalogActivity;

// Polls the shared connection state every 250ms and refreshes the dialog's
// status line and per-slot rows. Self-stops once the dialog is dismissed.
public final class StatusUpdater implements Runnable {
    public final CatalogActivity activity;
    public final AlertDialog dialog;
    public final TextView statusText;
    public final TextView[] playerSlots;
    public final TextView[] disconnectButtons;

    public StatusUpdater(CatalogActivity activity, AlertDialog dialog, TextView statusText,
                       TextView[] playerSlots, TextView[] disconnectButtons) {
        this.activity = activity;
        this.dialog = dialog;
        this.statusText = statusText;
        this.playerSlots = playerSlots;
        this.disconnectButtons = disconnectButtons;
    }

    @Override public void run() {
        // Returning without reposting is what ends the polling loop.
        if (!dialog.isShowing()) return;
        // Count the sessions that still have a live client.
        int connectedCount = 0;
        // The lock is held only for counting and is released before any view is touched.
        synchronized (UIHelper.sessionLock) {
            // Slots 0 to 3; playerSlots and disconnectButtons must hold at least four entries.
            for (int i = 0; i < 4; i++) {
                ClientSession session = UIHelper.sessions[i];
                if (session != null && session.client != null) connectedCount++;
            }
        }
        statusText.setText(
            connectedCount == 0 ? "Waiting for a phone…" :
            connectedCount == 1 ? "✓ 1 phone connected" :
            "✓ " + connectedCount + " phones connected");
        // Green when any phone is connected, gray otherwise.
        statusText.setTextColor(connectedCount > 0 ? 0xFF59D3A8 : 0xFF8F8CB3);

        // Refresh the per-slot rows. A gamepad bound to the slot takes precedence;
        // the phone session is only looked up when no gamepad is bound.
        for (int i = 0; i < 4; i++) {
            String gamepad = null;
            // Holds the class lock while iterating deviceSlots; the first entry mapped to this
            // slot wins.
            synchronized (GamepadRegistry.class) {
                for (Map.Entry<Integer, Integer> entry : GamepadRegistry.deviceSlots.entrySet()) {
                    if (entry.getValue() == i) {
                        // A device that is no longer found falls back to the generic "Gamepad"
                        // label.
                        InputDevice device = InputDevice.getDevice(entry.getKey());
                        gamepad = device != null ? device.getName() : "Gamepad";
                        break;
                    }
                }
            }
            String phone = null;
            if (gamepad == null) {
                synchronized (UIHelper.sessionLock) {
                    ClientSession s = UIHelper.sessions[i];
                    if (s != null && UIHelper.isSlotActive(i)) {
                        // A session whose client is gone still shows its name, marked as
                        // reconnecting.
                        phone = s.client != null ? s.name : s.name + " (reconnecting…)";
                    }
                }
            }
            String who = gamepad != null ? "🎮 " + gamepad
                : phone != null ? "📱 " + phone : "—";
            // For example, slot 0 with nothing assigned shows "P1  —".
            playerSlots[i].setText("P" + (i + 1) + "  " + who);
            // Gray when nothing is assigned, bright when anything is.
            playerSlots[i].setTextColor((gamepad != null || phone != null) ? 0xFFECEAFF : 0xFF8F8CB3);
            // If focus sits on a row button that is about to be hidden, move it to
            // the dialog's positive button.
            if (phone == null && disconnectButtons[i].hasFocus()) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            }
            // INVISIBLE rather than GONE keeps the hidden indicator's space in the layout.
            disconnectButtons[i].setVisibility(phone != null ? View.VISIBLE : View.INVISIBLE);
        }

        // Re-check in a quarter second; stops implicitly when the dialog is dismissed.
        activity.mainHandler.postDelayed(this, 250);
    }
}
