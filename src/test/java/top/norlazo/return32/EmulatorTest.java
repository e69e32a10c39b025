/*
 * Runs the emulator screen on a game copied into RomStore as if downloaded, and checks what the
 * native core received by reading its log. The log shows the BIOS, game and save paths, and each
 * button change with the resulting button bits. play installs the copy and its checksum, then
 * starts the activity with the extras Play sends. The tests also cover the loading view going away
 * on the first frame, the memory card's upload and restore through the server, and a server card
 * whose checksum does not match its content being ignored.
 */
package top.norlazo.return32;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.norlazo.return32.TestSupport.*;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.ui.AuthHelper;
import app.ui.EmulatorRenderer;
import app.ui.EmulatorState;
import app.ui.GameInfo;
import app.ui.RomStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class EmulatorTest extends ServerTest {
    /**
     * The log is shared across tests; clearing it before each one limits the contains checks to
     * that test's own lines.
     */
    final StringBuffer log = nativeLog();

    @Before
    public void clearLog() {
        log.setLength(0);
    }

    // The downloaded game, started the way Play starts it.
    ActivityController<EmulatorActivity> play(GameInfo game) throws Exception {
        RomStore store = new RomStore(RuntimeEnvironment.getApplication());
        File rom = store.gameFile(game);
        // With the checksum file beside it the copy counts as installed; String.valueOf writes the
        // text null when the game has no sha256, as in the second test.
        Files.copy(new File(server.folder, "games/" + game.id + ".v32").toPath(), rom.toPath(), REPLACE_EXISTING);
        Files.write(store.checksumFile(game).toPath(), String.valueOf(game.sha256).getBytes());
        ActivityController<EmulatorActivity> emulator = Robolectric.buildActivity(EmulatorActivity.class,
                intent(EmulatorActivity.class, server).putExtra("rom", rom.getPath())
                        .putExtra("title", game.title).putExtra("id", game.id).putExtra("zipped", false)).setup();
        // Returns only once the GL view exists, so callers can send input right away.
        waitFor(() -> emulator.get().glView != null);
        return emulator;
    }

    @Test
    public void playUsesTheCoreAndTheCardFollowsTheAccount() throws Exception {
        // Reported as a touchscreen device, so the on-screen gamepad checked below is expected.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.touchscreen", true);
        ActivityController<CatalogActivity> controller = Robolectric.buildActivity(CatalogActivity.class,
                intent(CatalogActivity.class, server)).setup();
        CatalogActivity catalog = controller.get();
        // Registered before playing, so there is a session for the card upload on return to the
        // catalog.
        AuthHelper.post(catalog, "auth/register", "name", "Ann", "email", "ann@example.com", "password", "secret123");
        waitFor(() -> catalog.selectedGame != null);
        GameInfo game = catalog.selectedGame;
        ActivityController<EmulatorActivity> played = play(game);
        EmulatorActivity emulator = played.get();
        File saves = new File(emulator.getFilesDir(), "saves");
        // The core's start line gives each file with its size: a 520-byte BIOS, the 320-byte game,
        // and the saves folder in the app's files.
        assertTrue(log.toString().contains("Vircon32Bios.v32 (520 bytes) game=" + emulator.getIntent().getStringExtra("rom")
                + " (320 bytes) saves=" + saves + " (folder)"));
        assertNotNull(emulator.gamepadView);
        // The first frame hides the loading view.
        new EmulatorRenderer(emulator).onDrawFrame(null);
        waitFor(() -> emulator.loadingText.getVisibility() == View.GONE);
        emulator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // Button A is core button 8, so the bits are 1 << 8 = 0x100.
        assertTrue(log.toString().contains("setButton pad=0 button=8 down (bits=0x100)"));
        played.pause();

        // The game wrote its card; back on the catalog it is uploaded.
        byte[] card = new byte[128];
        card[40] = 7;
        Files.write(EmulatorState.getSaveFile(catalog, game).toPath(), card);
        // pendingGame marks the game just played, so pausing and resuming the catalog uploads its
        // card and reports the sync.
        catalog.pendingGame = game;
        controller.pause().resume();
        waitFor(() -> catalog.statusText.getText().toString().endsWith("Memory card synced"));
        assertTrue(server.requests.contains("PUT /api/cards/cafe-quest"));

        // On a fresh install the next start brings it back.
        for (File f : saves.listFiles()) f.delete();
        play(game);
        assertArrayEquals(card, Files.readAllBytes(EmulatorState.getSaveFile(catalog, game).toPath()));
    }

    @Test
    public void theStickKeepsOtherButtonsAndABadCardIsNotApplied() throws Exception {
        GameInfo game = new GameInfo();
        game.id = "cafe-quest";
        ActivityController<EmulatorActivity> played = play(game);
        EmulatorActivity emulator = played.get();
        emulator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // Stick right presses button 7 on top of A, 0x80 | 0x100 = 0x180; centring releases only
        // 7, back to 0x100, and pause then releases A to 0.
        emulator.dispatchGenericMotionEvent(stick(1f));
        emulator.dispatchGenericMotionEvent(stick(0f));
        // Pause releases every button.
        played.pause();
        assertTrue(log.toString().contains("button=7 down (bits=0x180)\nneutronium: setButton pad=0 button=7 up (bits=0x100)\n"
                + "neutronium: setButton pad=0 button=8 up (bits=0x0)"));

        // A server card whose sha is not its content's leaves the local card alone.
        byte[] local = new byte[128];
        local[9] = 1;
        File save = EmulatorState.getSaveFile(emulator, game);
        Files.write(save.toPath(), local);
        // A fake server answers every path with 128 zero bytes gzipped and an X-Card-Sha that does
        // not match them.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            ex.getResponseHeaders().add("X-Card-Sha", "0123abcd");
            ex.sendResponseHeaders(200, 0);
            try (GZIPOutputStream gz = new GZIPOutputStream(ex.getResponseBody())) {
                gz.write(new byte[128]);
            }
        });
        fake.start();
        // Card requests go to the fake server from here.
        EmulatorState.apiBaseUrl = "http://127.0.0.1:" + fake.getAddress().getPort() + "/";
        AuthHelper.post(emulator, "auth/register", "name", "Ann", "email", "ann@example.com", "password", "secret123");
        EmulatorState.syncCardFromServer(emulator, game);
        fake.stop(0);
        assertArrayEquals(local, Files.readAllBytes(save.toPath()));
        // The local card is left as it was and no sync file is written.
        assertFalse(EmulatorState.getSyncFile(emulator, game).exists());
    }

    /**
     * A one-pointer joystick move with only the X axis set; the other axes stay 0.
     */
    static MotionEvent stick(float x) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_X, x);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }
}
