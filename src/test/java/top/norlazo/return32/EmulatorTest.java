package top.norlazo.return32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.norlazo.return32.TestSupport.waitFor;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.ui.EmulatorRenderer;
import app.ui.EmulatorState;
import app.ui.GameInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.SignedIn.class)
public class EmulatorTest {
    StubServer server;
    final StringBuffer log = TestSupport.nativeLog();

    @Before
    public void start() throws Exception {
        server = TestSupport.startServer();
        log.setLength(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    // The downloaded game, started the way Play starts it.
    EmulatorActivity play(GameInfo game) throws Exception {
        File rom = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "games/" + game.id + ".v32");
        rom.getParentFile().mkdirs();
        Files.copy(new File(server.folder, "games/" + game.id + ".v32").toPath(), rom.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(rom.getParentFile(), game.id + ".sha256").toPath(), String.valueOf(game.sha256).getBytes());
        EmulatorActivity emulator = Robolectric.buildActivity(EmulatorActivity.class, TestSupport.intent(EmulatorActivity.class, server)
                .putExtra("rom", rom.getPath()).putExtra("title", game.title).putExtra("id", game.id).putExtra("zipped", false)).setup().get();
        waitFor(() -> emulator.glView != null);
        return emulator;
    }

    @Test
    public void playUsesTheCoreAndTheCardFollowsTheAccount() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.touchscreen", true);
        TestSupport.SignedIn.signUp(server);
        ActivityController<CatalogActivity> controller = Robolectric.buildActivity(CatalogActivity.class,
                TestSupport.intent(CatalogActivity.class, server)).setup();
        CatalogActivity catalog = controller.get();
        waitFor(() -> catalog.selectedGame != null);
        GameInfo game = catalog.selectedGame;
        EmulatorActivity emulator = play(game);
        File saves = new File(emulator.getFilesDir(), "saves");
        assertTrue(log.toString(), log.toString().contains("Vircon32Bios.v32 (520 bytes) game=" + emulator.getIntent().getStringExtra("rom")
                + " (320 bytes) saves=" + saves + " (folder)"));
        assertNotNull(emulator.emulatorCore);
        // The first frame hides the loading view.
        new EmulatorRenderer(emulator).onDrawFrame(null);
        waitFor(() -> emulator.loadingText.getVisibility() == View.GONE);
        emulator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(log.toString().contains("setButton pad=0 button=8 down (bits=0x100)"));

        // The game wrote its card; back on the catalog it is uploaded.
        byte[] card = new byte[128];
        card[40] = 7;
        Files.write(EmulatorState.getSaveFile(catalog, game).toPath(), card);
        catalog.pendingGame = game;
        controller.pause().resume();
        waitFor(() -> catalog.statusText.getText().toString().endsWith("Memory card synced"));
        assertTrue(server.requests.contains("PUT /api/cards/cafe-quest"));

        // On a fresh install the next start brings the card back.
        for (File f : saves.listFiles()) f.delete();
        play(game);
        assertArrayEquals(card, Files.readAllBytes(EmulatorState.getSaveFile(catalog, game).toPath()));
    }

    @Test
    public void theStickKeepsOtherButtonsAndABadCardIsNotApplied() throws Exception {
        GameInfo game = new GameInfo();
        game.id = "cafe-quest";
        EmulatorActivity emulator = play(game);
        emulator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        emulator.dispatchGenericMotionEvent(stick(1f));
        emulator.dispatchGenericMotionEvent(stick(0f));
        assertTrue(log.toString().contains("button=7 down (bits=0x180)\nneutronium: setButton pad=0 button=7 up (bits=0x100)"));

        // A server card whose sha is not its content's leaves the local card alone.
        byte[] local = new byte[128];
        local[9] = 1;
        File save = EmulatorState.getSaveFile(emulator, game);
        Files.write(save.toPath(), local);
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(body)) {
                gz.write(new byte[128]);
            }
            ex.getResponseHeaders().add("X-Card-Sha", "0123abcd");
            ex.sendResponseHeaders(200, body.size());
            ex.getResponseBody().write(body.toByteArray());
            ex.close();
        });
        fake.start();
        EmulatorState.apiBaseUrl = "http://127.0.0.1:" + fake.getAddress().getPort() + "/";
        TestSupport.SignedIn.token = "t";
        EmulatorState.syncCardFromServer(emulator, game);
        fake.stop(0);
        assertArrayEquals(local, Files.readAllBytes(save.toPath()));
        assertFalse(EmulatorState.getSyncFile(emulator, game).exists());
    }

    static MotionEvent stick(float x) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_X, x);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{p},
                new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }
}
