package app.ui;

import android.app.Activity;

import java.util.HashMap;

/**
 * Connected gamepads and the player slot each one plays in.
 */
public abstract class GamepadRegistry {
    // Device id to slot; guarded by the class lock.
    public static final HashMap<Integer, Integer> deviceSlots = new HashMap<>();

    public static void register(Activity activity, boolean enable) {
    }

    public static synchronized int slotForDevice(int deviceId) {
        Integer slot = deviceSlots.get(deviceId);
        return slot != null ? slot : 0;
    }
}
