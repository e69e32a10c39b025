package app.ui;

/**
 * Receives the buttons of the four pads (NativeBridge bit codes) and the connected-pad flags.
 */
public interface GamepadListener {
    void onButtonsChanged(int[] pads, int flags);
}
