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
    }
}
