/*
 * Runs a game full screen: it shows a black loading view with the game title, then starts a
 * background task with the ROM path from the intent, or finishes at once if that path is missing
 * or the file does not exist. Key and joystick events become button bits in EmulatorState, per
 * gamepad slot, always under the EmulatorState class lock and followed by applyButtons. Pausing
 * clears every held button and, once glView exists, pauses it and the native side; finishing the
 * activity kills the whole process.
 */
package top.norlazo.return32;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.ui.ActivityAction;
import app.ui.ActivityActionTask;
import app.ui.EmulatorState;
import app.ui.GamepadRegistry;
import app.ui.GamepadView;
import app.ui.PhonePad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmulatorActivity extends Activity {

    // Immersive full screen: no status or navigation bar, which come back only for a while on a swipe.
    public static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Null until set elsewhere; onPause and onResume skip the GL and native calls while it is
     * null.
     */
    public GLSurfaceView glView;

    // Vista de transición (título del juego + "Loading…") que se muestra mientras
    // se prepara la partida.
    public android.widget.FrameLayout rootLayout;
    public TextView loadingText;

    /**
     * When set, it loses its highlight whenever a mapped key or a stick direction is handled.
     */
    public GamepadView gamepadView;

    /**
     * Copies the BIOS asset to dest unless a file of the same size is already there; size alone
     * decides.
     */
    public final void copyBios(File dest) throws IOException {
        long assetSize;
        // openFd needs the asset stored uncompressed in the APK; its length is used only for the
        // size check.
        try (android.content.res.AssetFileDescriptor descriptor = getAssets().openFd("Vircon32Bios.v32")) {
            assetSize = descriptor.getLength();
        }
        if (dest.exists() && dest.length() == assetSize) return;
        try (InputStream in = getAssets().open("Vircon32Bios.v32");
             OutputStream out = new FileOutputStream(dest)) {
            // Copies in 64 KiB chunks; read returns -1 at the end of the asset, which ends the
            // loop.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while playing, even with no touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Vista de transición opaca (negra) con el nombre del juego y "Loading…".
        rootLayout = new android.widget.FrameLayout(this);
        rootLayout.setBackgroundColor(0xFF000000);
        loadingText = new TextView(this);
        // The loading view shows the uppercased title, a blank line and "Loading…", or only
        // "Loading…" after the blank lines when no title extra is given.
        String startTitle = getIntent().getStringExtra("title");
        loadingText.setText((startTitle != null ? startTitle.toUpperCase() : "")
                + "\n\nLoading…");
        loadingText.setTextColor(0xFFC9C6FF);
        loadingText.setTextSize(22);
        loadingText.setLetterSpacing(0.15f);
        loadingText.setGravity(Gravity.CENTER);
        rootLayout.addView(loadingText,
                new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(rootLayout);

        // Pantalla completa inmersiva.
        getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        GamepadRegistry.register(this, true);

        String romPath = getIntent().getStringExtra("rom");
        // Game start runs on a new thread, off the UI thread that shows the loading view; without
        // a usable ROM the activity closes right away.
        if (romPath != null && new File(romPath).exists()) {
            new Thread(new ActivityActionTask(this, romPath, 7)).start();
        } else {
            finish();
        }
    }

    // Al cerrar la actividad matamos el proceso ENTERO. No en pause
    // (giro/multiventana): ahí el proceso debe seguir.
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public final void onPause() {
        // All three button stores are zeroed and pushed with applyButtons, so no button stays held
        // while paused.
        super.onPause();
        PhonePad.reset();
        synchronized (EmulatorState.class) {
            EmulatorState.extraButtons = 0;
            java.util.Arrays.fill(EmulatorState.touchButtons, 0);
            java.util.Arrays.fill(EmulatorState.gamepadButtons, 0);
            EmulatorState.applyButtons();
        }
        if (glView != null) {
            glView.onPause();
            NativeBridge.pause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // El trabajo de reanudación va en un hilo aparte, fuera del hilo de la UI.
        new Thread(new ActivityAction(this, 0)).start();
        if (glView != null) {
            glView.onResume();
            NativeBridge.resume();
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are set again each time the window regains focus.
        if (hasFocus) getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // Only joystick moves are handled here; other generic events go the normal way.
        boolean isJoystickEvent = (ev.getSource() & InputDevice.SOURCE_JOYSTICK) ==
                InputDevice.SOURCE_JOYSTICK;
        if (isJoystickEvent && ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Leemos el stick izquierdo Y el pad direccional (ejes HAT).
            float x = ev.getAxisValue(MotionEvent.AXIS_X)
                    + ev.getAxisValue(MotionEvent.AXIS_HAT_X);
            float y = ev.getAxisValue(MotionEvent.AXIS_Y)
                    + ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // Threshold 0.5 on the summed value: stick x -0.8 sets LEFT, bit 1<<6 = 64; stick 0.6
            // with hat -1.0 sums to -0.4 and sets neither side.
            int directions = 0;
            if (x < -0.5f) directions |= 1 << NativeBridge.LEFT;
            if (x > 0.5f) directions |= 1 << NativeBridge.RIGHT;
            if (y < -0.5f) directions |= 1 << NativeBridge.UP;
            if (y > 0.5f) directions |= 1 << NativeBridge.DOWN;
            int slot = GamepadRegistry.slotForDevice(ev.getDeviceId());
            // Los ejes solo gobiernan la dirección: los demás botones quedan como estén.
            synchronized (EmulatorState.class) {
                // Mask of the four directions, 16+32+64+128 = 240; clearing it and OR-ing in the
                // new directions leaves A, B and the rest as they were.
                int bits = (1 << NativeBridge.LEFT) | (1 << NativeBridge.RIGHT)
                        | (1 << NativeBridge.UP) | (1 << NativeBridge.DOWN);
                EmulatorState.touchButtons[slot] =
                        (EmulatorState.touchButtons[slot] & ~bits) | (directions & bits);
                EmulatorState.applyButtons();
            }
            // The highlight is cleared only while some direction is held, not when the stick
            // returns to center.
            if (gamepadView != null && directions != 0) {
                gamepadView.setHighlighted(false);
            }
            return true;
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Traducimos la tecla a su código de botón; las demás siguen su curso normal.
        int button;
        // Several keys share one button: DPAD_CENTER, X and SPACE all give A, and Z gives B, so a
        // keyboard works too.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:      button = NativeBridge.UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN:    button = NativeBridge.DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT:    button = NativeBridge.LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:   button = NativeBridge.RIGHT; break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_X:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_BUTTON_A:     button = NativeBridge.A; break;
            case KeyEvent.KEYCODE_Z:
            case KeyEvent.KEYCODE_BUTTON_B:     button = NativeBridge.B; break;
            case KeyEvent.KEYCODE_BUTTON_X:     button = NativeBridge.X; break;
            case KeyEvent.KEYCODE_BUTTON_Y:     button = NativeBridge.Y; break;
            case KeyEvent.KEYCODE_BUTTON_L1:    button = NativeBridge.L; break;
            case KeyEvent.KEYCODE_BUTTON_R1:    button = NativeBridge.R; break;
            // ENTER, MENU y PLAY/PAUSE también hacen de START.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_BUTTON_START: button = NativeBridge.START; break;
            default:                            button = -1;
        }
        if (button < 0) return super.dispatchKeyEvent(event);

        // Only down and up change state; repeated downs of a held key set the same bit again. E.g.
        // BUTTON_A is code 8, so a press ORs in 256 and the release clears it.
        if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_UP) {
            int slot = GamepadRegistry.slotForDevice(event.getDeviceId());
            boolean press = event.getAction() == KeyEvent.ACTION_DOWN;
            synchronized (EmulatorState.class) {
                if (press) EmulatorState.touchButtons[slot] |= (1 << button);
                else EmulatorState.touchButtons[slot] &= ~(1 << button);
                EmulatorState.applyButtons();
            }
            if (gamepadView != null) {
                gamepadView.setHighlighted(false);
            }
        }
        // Mapped keys are consumed for every action and never reach super.dispatchKeyEvent, so,
        // e.g., D-pad keys do not move view focus.
        return true;
    }
}
