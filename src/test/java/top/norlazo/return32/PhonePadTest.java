package top.norlazo.return32;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static top.norlazo.return32.TestSupport.*;

import android.os.Looper;
import android.view.View;

import app.ui.PhonePad;
import app.ui.UIHelper;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

// The same configuration as EmulatorTest: the native core loads once per JVM.
public class PhonePadTest extends ServerTest {
    @Before
    public void clear() {
        Arrays.fill(UIHelper.sessions, null);
    }

    // The dialog's rows refresh every 250 ms.
    static boolean shows(View view, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return texts(view).contains(text);
    }

    @Test
    public void aPhoneTakesP1PlaysClosesTheGameAndIsDisconnected() throws Exception {
        StringBuffer log = nativeLog();
        CatalogActivity catalog = launch();
        catalog.joystickButton.performClick();
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        String address = "http://127.0.0.1:" + PhonePad.PORT + "/";
        assertTrue(texts(dialog).containsAll(Arrays.asList(address, "P1  —")));
        assertTrue(catalog.getSharedPreferences("phonepad", 0).getBoolean("on", false));
        // The page, the way a browser opens the QR code's address, then its pad connection.
        assertTrue(new String(new URL(address).openStream().readAllBytes()).contains("START"));
        WebSocket phone = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(address.replace("http", "ws")), new WebSocket.Listener() {}).join();
        phone.sendText("Test phone", true).join();
        waitFor(() -> shows(dialog, "P1  📱 Test phone"));

        // In the emulator its buttons are pad 0's, and the close button ends the game.
        File rom = new File(catalog.getFilesDir(), "block-drop.v32");
        Files.copy(new File(server.folder, "games/block-drop.v32").toPath(), rom.toPath());
        EmulatorActivity emulator = Robolectric.buildActivity(EmulatorActivity.class,
                intent(EmulatorActivity.class, server).putExtra("rom", rom.getPath())).setup().get();
        phone.sendText("256", true).join();
        waitFor(() -> log.toString().contains("setButton pad=0 button=8 down"));
        phone.sendText("32768", true).join();
        waitFor(emulator::isFinishing);

        // Disconnect in the dialog frees the slot and tells the phone.
        ArrayList<View> buttons = new ArrayList<>();
        dialog.findViewsWithText(buttons, "Disconnect", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        waitFor(() -> phone.isInputClosed() && shows(dialog, "P1  —"));
        server.stop();
    }

    @Test
    public void slotsGoToFreePlacesWaitForTheirPhoneAndStopAtFour() {
        assertEquals(0, PhonePad.join("a", new Socket()));
        assertEquals(1, PhonePad.join("b", new Socket()));
        // b dropped: its slot waits for it, a newcomer takes the next one, b gets its own back.
        UIHelper.sessions[1].client = null;
        UIHelper.sessions[1].leftAt = System.currentTimeMillis();
        assertEquals(2, PhonePad.join("c", new Socket()));
        assertEquals(1, PhonePad.join("b", new Socket()));
        assertEquals(3, PhonePad.join("d", new Socket()));
        // A fifth phone is refused; a slot whose phone stayed away past the window is free again.
        assertEquals(-1, PhonePad.join("e", new Socket()));
        UIHelper.sessions[2].client = null;
        UIHelper.sessions[2].leftAt = System.currentTimeMillis() - PhonePad.RECONNECT_MILLIS;
        assertEquals(2, PhonePad.join("e", new Socket()));
    }
}
