package app.ui;

import android.app.Activity;
import android.view.Window;

import java.util.HashSet;
import java.util.Set;

/**
 * Phones as joysticks over the same Wi-Fi.
 */
public abstract class PhonePad {
    public static String padHost;
    public static final Set<Window> immersiveWindows = new HashSet<>();

    public static void attach(Activity activity, GamepadListener listener) {
    }

    public static void reset() {
    }

    public static void applyImmersive(Window window) {
        immersiveWindows.add(window);
    }
}
