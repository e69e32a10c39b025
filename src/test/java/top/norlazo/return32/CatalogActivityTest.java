/*
 * Launches the catalog against the stub server and checks what the background load produces. The
 * checks cover the row of cards, the selected game's detail panel, the cached catalog file and the
 * message line, for both a working and a failing server. The last test calls GameInfo.parseGames
 * directly. launch and server come from the base class.
 */
package top.norlazo.return32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.norlazo.return32.TestSupport.texts;
import static top.norlazo.return32.TestSupport.waitFor;

import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class CatalogActivityTest extends ServerTest {

    @Test
    public void browseShowsTheCatalogAndTheFirstGamesDetails() {
        CatalogActivity activity = launch();
        // The catalog loads off the main thread, so the test waits for its three cards and a
        // selection before reading the screen.
        waitFor(() -> activity.gameRow.getChildCount() == 3 && activity.selectedGame != null);
        List<String> shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown.containsAll(List.of("Café Quest", "Star Hopper", "Block Drop")));
        // The first game is selected and its details fill the panel; the badge gives its size.
        assertEquals("cafe-quest", activity.selectedGame.id);
        assertEquals("Café Quest", activity.titleText.getText().toString());
        assertTrue(activity.metaText.getText().toString().contains("Tiny Sample Studio"));
        assertTrue(activity.actionButton.getText().toString().startsWith("Download"));
        // The sample games are small enough that the size badge shows 0.0 MB.
        assertTrue(shown.contains("0.0 MB"));
        // The catalog is cached and the message line is gone.
        assertTrue(new File(activity.getFilesDir(), "catalog.json").exists());
        assertEquals(View.GONE, activity.messageText.getVisibility());
        // Thumbnails come from the server and show in the cards.
        waitFor(() -> server.count("/images/cafe-quest.png") > 0);
    }

    @Test
    public void aBrokenCatalogKeepsTheCachedCopyAndSaysSo() throws Exception {
        CatalogActivity first = launch();
        waitFor(() -> first.gameRow.getChildCount() == 3);
        // The first launch cached a good copy, then the server's catalog is broken, so the second
        // launch falls back to the cache: three cards and a Could not update message.
        Files.write(new File(server.folder, "catalog.json").toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        CatalogActivity second = launch();
        waitFor(() -> second.messageText.getText().toString().startsWith("Could not update"));
        assertEquals(3, second.gameRow.getChildCount());
        // With the server stopped and the cache deleted below, nothing is left to load.
        server.stop();
        // With neither a server nor a cache, the message says so and the row stays empty.
        new File(second.getFilesDir(), "catalog.json").delete();
        CatalogActivity third = launch();
        waitFor(() -> third.messageText.getText().toString().startsWith("Could not load"));
        assertEquals(0, third.gameRow.getChildCount());
    }

    @Test
    public void theMessageLineClearsAfterSixSecondsUnlessReplaced() {
        CatalogActivity activity = launch();
        waitFor(() -> activity.gameRow.getChildCount() == 3);
        // Traced in seconds: first at 0, second at 3. By 7 the first's six-second timer has fired,
        // found another text and left it shown. By 10 the second's timer, due at 9, has hidden it.
        activity.showMessage("first", 0xFFFFFFFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.showMessage("second", 0xFFFFFFFF);
        // The first message's timer finds another text and leaves it; the second's hides it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, activity.messageText.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, activity.messageText.getVisibility());
    }

    @Test
    public void parseGamesKeepsValidEntriesAndPrefixesUrls() throws Exception {
        // Of the two entries only the first is kept: its relative download and cover paths get the
        // base URL, its .zip download marks it zipped and download_size is read; the entry with id
        // Bad Id is dropped.
        String json = "{\"games\":[{\"id\":\"ok\",\"title\":\"A\",\"size\":5,\"sha256\":\"x\",\"cover\":\"c.png\","
                + "\"download\":\"g/a.zip\",\"download_size\":9},"
                + "{\"id\":\"Bad Id\",\"title\":\"B\",\"size\":1,\"sha256\":\"y\",\"cover\":\"c.png\",\"rom\":\"b.v32\"}]}";
        List<app.ui.GameInfo> games = app.ui.GameInfo.parseGames(json, "http://h/");
        assertEquals(1, games.size());
        assertEquals("http://h/g/a.zip", games.get(0).downloadUrl);
        assertTrue(games.get(0).zipped);
        assertEquals(9, games.get(0).downloadSize);
        assertEquals("http://h/c.png", games.get(0).coverUrl);
        // A required key missing loses the whole list.
        try {
            // A missing required key is not skipped like a bad entry: parseGames throws a
            // JSONException, and its message is not empty.
            app.ui.GameInfo.parseGames("{\"games\":[{\"id\":\"x\"}]}", "");
            throw new AssertionError("no exception");
        } catch (org.json.JSONException expected) {
            assertFalse(expected.getMessage().isEmpty());
        }
    }
}
