package app.ui;

/**
 * Disconnects the phone in a slot and frees the slot.
 */
public final class SlotCloser implements Runnable {
    public final int slot;

    public SlotCloser(int slot) {
        this.slot = slot;
    }

    @Override
    public final void run() {
        ClientSession session;
        synchronized (UIHelper.sessionLock) {
            session = UIHelper.sessions[slot];
            UIHelper.sessions[slot] = null;
        }
        // The phone is told, so its page does not reconnect; closing it releases its buttons.
        if (session != null && session.client != null) PhonePad.bye(session.client, "Disconnected");
    }
}
