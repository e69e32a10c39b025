/*
 * Drives the catalog's game actions against the stub server. Each test launches the catalog,
 * selects a card, and then works the action, delete or clear buttons. It then checks button
 * labels, card badges, status lines and the game store's files. All helpers except catalog read
 * the field a, so open must run first. catalog edits the served catalog.json before the launch
 * reads it.
 */
package top.norlazo.return32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.norlazo.return32.TestSupport.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.ui.EmulatorState;
import app.ui.GameInfo;
import app.ui.RomStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class GameActionsTest extends ServerTest {
    /**
     * Set by open and read by every helper except catalog, so it stays null until a test calls
     * open.
     */
    CatalogActivity a;

    // Launches the catalog and taps the game's card.
    GameInfo open(String id) {
        a = launch();
        // Waits for all three cards and a selection before looking the card up in gameViews.
        waitFor(() -> a.gameRow.getChildCount() == 3 && a.selectedGame != null);
        // The click selects the game, so the returned selectedGame is the game for id.
        a.gameViews.get(id).performClick();
        return a.selectedGame;
    }

    // Clicks the action button and waits for the download's outcome.
    void download() {
        a.actionButton.performClick();
        // Success and failure both end with a.downloads empty, so callers check the outcome
        // afterwards.
        waitFor(() -> a.downloads.isEmpty());
    }

    String text(TextView view) {
        return view.getText().toString();
    }

    String badge(GameInfo game) {
        // Each card keeps its state line in a child view tagged "badge".
        return text(a.gameViews.get(game.id).findViewWithTag("badge"));
    }

    void catalog(String from, String to) throws Exception {
        File file = new File(server.folder, "catalog.json");
        // replaceAll takes a regular expression, which is why a test can pass "d9a6\\w+" to swap a
        // whole hex string. The tests call it before open, so the launched catalog reads the
        // edited file.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replaceAll(from, to));
    }

    @Test
    public void downloadInstallsAZipAndShowsItsPackageDetails() {
        GameInfo game = open("star-hopper");
        download();
        assertEquals("Play", text(a.actionButton));
        assertEquals("\u25cf Ready to play", badge(game));
        // The details come from the package's metadata.json and artwork, each in its own field.
        waitFor(() -> text(a.titleText).equals("Star Hopper Deluxe"));
        // Fields are joined by two spaces, a middle dot and two spaces, in the order author, date,
        // version, genre and licence.
        assertEquals("Pixel Orchard Team  \u00b7  2024-05-01  \u00b7  v0.9.1  \u00b7  Space arcade  \u00b7  CC BY 4.0", text(a.metaText));
        assertTrue(text(a.descriptionText).startsWith("Hop from star to star"));
        // No URL is tagged on the cover, and UiUpdateTask shows a loaded bitmap only when the tag
        // equals its URL.
        assertNull(a.coverImage.getTag());
        // contains compares whole events, so the JSON must match character for character, key
        // order included.
        waitFor(() -> server.events.contains("{\"type\":\"download\",\"game\":\"star-hopper\",\"platform\":\"android\"}"));
    }

    @Test
    public void playStartsTheEmulatorWithTheGamesFile() {
        GameInfo game = open("block-drop");
        download();
        // With the game installed, the same button now plays instead of downloading.
        a.actionButton.performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(EmulatorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(a.gameStore.gameFile(game).getAbsolutePath(), intent.getStringExtra("rom"));
        assertEquals("Block Drop", intent.getStringExtra("title"));
        assertEquals("block-drop", intent.getStringExtra("id"));
        // The default passed is true, so the check also fails when the extra is missing.
        assertFalse(intent.getBooleanExtra("zipped", true));
        assertEquals(game, a.pendingGame);
    }

    @Test
    public void cancelStopsTheDownloadAndItCanStartAgain() throws Exception {
        // A big game, so the cancel comes while it is still downloading.
        byte[] big = new byte[32 << 20];
        // 32 << 20 is 33,554,432 bytes. Rewriting the catalog's size and checksum to match keeps a
        // complete download from being refused.
        Files.write(new File(server.folder, "games/block-drop.v32").toPath(), big);
        catalog("\"size\": 256", "\"size\": " + big.length);
        catalog("d9a6\\w+", EmulatorState.sha256Hex(big));
        GameInfo game = open("block-drop");
        // The first click starts the download and relabels the button, so the next click cancels.
        a.actionButton.performClick();
        assertEquals("Cancel", text(a.actionButton));
        assertTrue(text(a.statusText).startsWith("Downloading\u2026"));
        assertEquals("Downloading\u2026", badge(game));
        a.actionButton.performClick();
        waitFor(() -> a.downloads.isEmpty());
        // A cancelled download leaves nothing installed.
        assertFalse(a.gameStore.isInstalled(game));
        assertTrue(text(a.actionButton).startsWith("Download"));
        // The same game downloads afresh after the cancel.
        download();
        assertEquals("Play", text(a.actionButton));
    }

    @Test
    public void updateReplacesAnOlderCopyAndAFailedOneKeepsIt() throws Exception {
        GameInfo game = open("cafe-quest");
        download();
        // An installed checksum other than the catalog's is an older version.
        Files.writeString(a.gameStore.checksumFile(game).toPath(), "old");
        // refreshDetails rereads the store, so the labels reflect the edited checksum.
        a.refreshDetails();
        assertEquals("Update", text(a.actionButton));
        assertEquals("Update available", badge(game));
        download();
        // A successful update rewrites the checksum file with the catalog's value.
        assertEquals(game.sha256, Files.readString(a.gameStore.checksumFile(game).toPath()));
        assertEquals("Play", text(a.actionButton));
        // A damaged update is refused and the installed copy stays playable.
        Files.writeString(a.gameStore.checksumFile(game).toPath(), "old");
        // These bytes cannot match the catalog's checksum.
        Files.writeString(new File(server.folder, "games/cafe-quest.v32").toPath(), "damaged");
        download();
        assertEquals("Download failed: the downloaded file is damaged, please try again", text(a.statusText));
        assertEquals("Play", text(a.actionButton));
        // The length still equals the catalog size, so the installed file was not overwritten.
        assertEquals(game.size, a.gameStore.gameFile(game).length());
    }

    @Test
    public void deleteArmsThenRemovesTheGame() {
        GameInfo game = open("cafe-quest");
        download();
        a.deleteButton.performClick();
        // The first click only arms the delete.
        assertEquals("Delete? OK to confirm", text(a.deleteButton));
        // Moving to another game disarms.
        a.gameViews.get("block-drop").performClick();
        a.gameViews.get("cafe-quest").performClick();
        assertEquals("Delete", text(a.deleteButton));
        // Arm, then confirm.
        a.deleteButton.performClick();
        a.deleteButton.performClick();
        assertFalse(a.gameStore.gameFile(game).exists() || a.gameStore.checksumFile(game).exists());
        // With nothing installed, the delete button is hidden.
        assertEquals(View.GONE, a.deleteButton.getVisibility());
    }

    @Test
    public void clearCardArmsThenRemovesTheMemoryCard() throws Exception {
        GameInfo game = open("block-drop");
        byte[] card = new byte[100];
        card[50] = 1;
        Files.write(EmulatorState.getSaveFile(a, game).toPath(), card);
        // A sync record sits beside the save, and Clear card must remove both.
        EmulatorState.writeSyncInfo(a, game, "sha", "then");
        // Rereads the state so the Clear card button appears.
        a.refreshDetails();
        // The D-pad reaches Clear card from its neighbours.
        assertEquals(a.clearButton.getId(), a.actionButton.getNextFocusRightId());
        assertEquals(a.clearButton.getId(), a.websiteButton.getNextFocusLeftId());
        a.clearButton.performClick();
        assertEquals("Clear? OK to confirm", text(a.clearButton));
        a.gameViews.get("cafe-quest").performClick();
        a.gameViews.get("block-drop").performClick();
        assertEquals("Clear card", text(a.clearButton));
        // Arm, then confirm, as with Delete.
        a.clearButton.performClick();
        a.clearButton.performClick();
        assertFalse(EmulatorState.getSaveFile(a, game).exists() || EmulatorState.getSyncFile(a, game).exists());
        assertEquals(View.GONE, a.clearButton.getVisibility());
    }

    @Test
    public void aDamagedFileOrAZipWithoutAGameIsRefused() throws Exception {
        // Changes the first hex digit of the checksum, so the downloaded file no longer matches.
        catalog("fbb6f6da", "0bb6f6da");
        GameInfo game = open("cafe-quest");
        download();
        assertEquals("Download failed: the downloaded file is damaged, please try again", text(a.statusText));
        // After a failure, the action button offers Retry.
        assertEquals("Retry", text(a.actionButton));
        // The rejected part file is removed, so a retry cannot resume from bad bytes.
        assertFalse(a.gameStore.partFile(game).exists());
        // Overwrites star-hopper's package with a zip that holds only metadata.json and no game
        // file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(server.folder, "games/star-hopper.zip")))) {
            zip.putNextEntry(new ZipEntry("metadata.json"));
            zip.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        a.gameViews.get("star-hopper").performClick();
        download();
        assertEquals("Download failed: the downloaded file does not contain the game", text(a.statusText));
    }

    @Test
    public void aPartFileIsResumedWithARange() throws Exception {
        GameInfo game = open("block-drop");
        byte[] rom = Files.readAllBytes(new File(server.folder, "games/block-drop.v32").toPath());
        // Leaves the first 100 bytes as a partial download.
        Files.write(a.gameStore.partFile(game).toPath(), Arrays.copyOf(rom, 100));
        download();
        // The stub server logs the Range value, showing that the download resumed at byte 100
        // instead of starting over.
        assertTrue(server.requests.contains("GET /games/block-drop.v32 bytes=100-"));
        assertTrue(a.gameStore.isInstalled(game));
    }

    @Test
    public void hasUpdateComparesTheInstalledChecksumWithTheCatalogs() throws Exception {
        GameInfo game = open("block-drop");
        RomStore store = a.gameStore;
        // Not installed, the same checksum in any case, then another one.
        assertFalse(store.hasUpdate(game));
        // One byte in the archive file is enough for hasUpdate to treat the game as installed.
        Files.write(store.archiveFile(game).toPath(), new byte[1]);
        // Upper case and a trailing newline still count as the same checksum.
        Files.writeString(store.checksumFile(game).toPath(), game.sha256.toUpperCase() + "\n");
        assertFalse(store.hasUpdate(game));
        // Any other value counts as an update.
        Files.writeString(store.checksumFile(game).toPath(), "0");
        assertTrue(store.hasUpdate(game));
    }
}
