package app.ui;

import top.norlazo.return32.EmulatorActivity;
import top.norlazo.return32.NativeBridge;

public final class GamepadInputHandler implements GamepadListener {
    public final EmulatorActivity activity;

    public GamepadInputHandler(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onButtonsChanged(int[] pads, int flags) {
        // The button state is static and shared. The class lock keeps the copy and applyButtons
        // together.
        synchronized (EmulatorState.class) {
            for (int i = 0; i < 4; i++) {
                // pads needs at least 4 entries. Masking with 0xFFF keeps 12 bits, so the close bit
                // never reaches applyButtons.
                EmulatorState.gamepadButtons[i] = pads[i] & 0xFFF;
            }
            EmulatorState.phoneFlags = flags;
            // Bit 0 is always set, and the native side is called only when the value changes.
            int combined = EmulatorState.gamepadFlags | 1 | flags;
            if (combined != EmulatorState.combinedGamepads) {
                EmulatorState.combinedGamepads = combined;
                NativeBridge.setGamepads(combined);
            }
            EmulatorState.applyButtons();
        }
        // Bit 0x8000 on any pad closes the emulator.
        for (int pad : pads) {
            if ((pad & 0x8000) != 0) {
                // One close is posted per pad that has the bit set.
                activity.runOnUiThread(new ActivityAction(activity, 3));
            }
        }
    }
}
