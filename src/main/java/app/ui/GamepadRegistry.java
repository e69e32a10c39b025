package app.ui;

import android.app.Activity;
import android.view.InputDevice;

import java.util.HashMap;

import top.norlazo.return32.NativeBridge;

/**
 * Connected gamepads and the player slot each one plays in.
 */
public abstract class GamepadRegistry {
    // Device id to slot; guarded by the class lock.
    public static final HashMap<Integer, Integer> deviceSlots = new HashMap<>();

    // Each connected gamepad takes the next slot, in device order, up to four. enable also tells
    // the native side which pads are present (the emulator); the catalog only lists them.
    public static void register(Activity activity, boolean enable) {
        // Slot 0 is always present: the touch pad and the keys play there.
        int mask = 1;
        synchronized (GamepadRegistry.class) {
            deviceSlots.clear();
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice device = InputDevice.getDevice(id);
                if (device == null || device.isVirtual() || deviceSlots.size() == 4) continue;
                int sources = device.getSources();
                if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                        || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                    mask |= 1 << deviceSlots.size();
                    deviceSlots.put(id, deviceSlots.size());
                }
            }
        }
        if (!enable) return;
        // The phones' connected slots (phoneFlags) stay in the mask.
        synchronized (EmulatorState.class) {
            EmulatorState.gamepadFlags = mask;
            EmulatorState.combinedGamepads = mask | 1 | EmulatorState.phoneFlags;
            NativeBridge.setGamepads(EmulatorState.combinedGamepads);
        }
    }

    public static synchronized int slotForDevice(int deviceId) {
        Integer slot = deviceSlots.get(deviceId);
        return slot != null ? slot : 0;
    }
}
