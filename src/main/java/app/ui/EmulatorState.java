/*
 * Holds process-wide static state for the emulator: per-pad button masks and the memory-card file
 * helpers. Each game's card lives in the app's "saves" folder, next to a ".sync" file that records
 * the last agreed "sha updated" pair. syncCardFromServer fetches the server card and, if the
 * server has no card, calls uploadCard. Either path ends in writeSyncInfo once the local and
 * server copies match. applyButtons merges the button sources and sends only the changes to the
 * native side.
 */
package app.ui;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import top.norlazo.return32.NativeBridge;

public abstract class EmulatorState {
    /**
     * Each array holds four entries, one per pad; each entry is a bit mask of buttons, and
     * applyButtons reads bits 0 to 15.
     */
    public static int phoneFlags;
    public static int gamepadFlags;
    /**
     * Starts at 1, because GamepadInputHandler always ORs in bit 1 when it builds the value it
     * compares against this one.
     */
    public static int combinedGamepads = 1;
    /**
     * Endpoints are appended to this prefix without a separator, so it must end with "/".
     */
    public static String apiBaseUrl = "https://service.example/api/";
    public static final int[] touchButtons = new int[4];
    public static final int[] gamepadButtons = new int[4];
    public static final int[] lastButtons = new int[4];
    public static int extraButtons;

    /**
     * The extension depends on the game type; for example, id "abc" gives "abc.v32.memc" for a
     * zipped game and "abc.memc" otherwise.
     */
    public static File getSaveFile(final Context context, final GameInfo game) {
        final File dir = new File(context.getFilesDir(), "saves");
        dir.mkdirs();
        return new File(dir, game.id + (game.zipped ? ".v32.memc" : ".memc"));
    }

    public static boolean hasSaveData(final Context context, final GameInfo game) {
        final File saveFile = getSaveFile(context, game);
        // Only the first 88 bytes are examined, so data set after offset 87 alone still reports an
        // empty card.
        if (saveFile.length() < 88) {
            return false;
        }
        // The card counts as used when any byte after the 8-byte header is set.
        try (InputStream in = new FileInputStream(saveFile)) {
            final byte[] buffer = new byte[88];
            // A single read may return fewer bytes than asked for; that case is treated as no
            // data.
            if (in.read(buffer) != buffer.length) {
                return false;
            }
            for (final byte b : Arrays.copyOfRange(buffer, 8, buffer.length)) {
                if (b != 0) {
                    return true;
                }
            }
            return false;
        } catch (final Exception ignored) {
            return false;
        }
    }

    /**
     * Connect times out after 6 s and reads after 8 s. Caching is off, and the token is sent as a
     * Bearer Authorization header.
     */
    public static HttpURLConnection openCardConnection(final String endpoint, final String method, final String token) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(apiBaseUrl + endpoint).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    public static byte[] readStream(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[65536];
        // Reads until end of stream; the input is closed then, or when a read fails.
        try (InputStream input = in) {
            for (int length; (length = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Returns {sha, updated} only when the trimmed file splits on single spaces into exactly two
     * parts; a missing, unreadable or malformed file gives null.
     */
    public static String[] readSyncInfo(final Context context, final GameInfo game) {
        String[] result = null;
        try {
            final String[] parts = new String(readStream(new FileInputStream(getSyncFile(context, game))), "UTF-8").trim().split(" ");
            if (parts.length == 2) {
                result = parts;
            }
        } catch (final Exception ignored) {
        }
        return result;
    }

    /**
     * Does nothing without a valid access token, and every failure, thrown or by status, leaves
     * the local card untouched.
     */
    public static void syncCardFromServer(final Context context, final GameInfo game) {
        final String token = AuthHelper.getValidAccessToken(context);
        if (token == null) return;

        final File saveFile = getSaveFile(context, game);
        try {
            final HttpURLConnection connection = openCardConnection("cards/" + game.id, "GET", token);
            final int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                connection.disconnect();
                // No card on the server: upload the local one if it holds data.
                if (hasSaveData(context, game)) uploadCard(context, game, token);
                return;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return; // any other answer keeps the local card
            }
            // Both headers may be absent; a missing X-Card-Updated is passed on as null.
            final String remoteSha = connection.getHeaderField("X-Card-Sha");
            final String remoteUpdated = connection.getHeaderField("X-Card-Updated");
            final byte[] data = readStream(connection.getInputStream());
            connection.disconnect();

            // The server card replaces the local one only if its SHA-256 matches the header.
            final String localSha = hashFile(saveFile);
            // With no server hash nothing is written; when the hashes already match, only the sync
            // record is refreshed. A missing local file hashes to null, which never equals a
            // server hash.
            if (remoteSha == null || remoteSha.equals(localSha)) {
                if (remoteSha != null) writeSyncInfo(context, game, remoteSha, remoteUpdated);
                return;
            }
            // The body is gzip-compressed, and the hash is checked against the decompressed bytes,
            // matching how uploadCard hashes.
            final byte[] card = readStream(new GZIPInputStream(new ByteArrayInputStream(data)));
            if (!remoteSha.equals(sha256Hex(card))) return;

            // Write to a temporary file first, then rename it over the save.
            final File temp = new File(saveFile.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(card);
            }
            // If the rename fails, the .tmp file stays behind and no sync record is written.
            if (temp.renameTo(saveFile)) {
                writeSyncInfo(context, game, remoteSha, remoteUpdated);
            }
        } catch (final Exception ignored) {
            // Any failure leaves the local card as it was.
        }
    }

    public static File getSyncFile(final Context context, final GameInfo game) {
        final File dir = new File(context.getFilesDir(), "saves");
        dir.mkdirs();
        return new File(dir, game.id + ".sync");
    }

    /**
     * The hash covers the uncompressed card, and the file's modification time is sent as a UTC
     * ISO-8601 timestamp with milliseconds.
     */
    public static void uploadCard(final Context context, final GameInfo game, final String token) throws IOException, NoSuchAlgorithmException {
        final File saveFile = getSaveFile(context, game);
        final byte[] data = readStream(new FileInputStream(saveFile));
        final String sha = sha256Hex(data);
        final long modified = saveFile.lastModified();

        final DateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String updatedHeader = iso.format(new Date(modified));

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The gzip stream must be closed before toByteArray so the gzip trailer is written into
        // the buffer.
        try (OutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }

        final HttpURLConnection connection = openCardConnection("cards/" + game.id, "PUT", token);
        // The connection is released even when the upload throws.
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/gzip");
            connection.setRequestProperty("X-Card-Sha", sha);
            connection.setRequestProperty("X-Card-Updated", updatedHeader);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(out.toByteArray());
            }

            // Only a 200 answer records the sync pair; other answers leave the old record in
            // place.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                writeSyncInfo(context, game, sha, updatedHeader);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Overwrites the whole file; a null updated value is written as the text "null", and write
     * errors are dropped.
     */
    public static void writeSyncInfo(final Context context, final GameInfo game, final String sha, final String updated) {
        try (OutputStream out = new FileOutputStream(getSyncFile(context, game))) {
            out.write((sha + " " + updated).getBytes("UTF-8"));
        } catch (final Exception ignored) {
        }
    }

    /**
     * Each digest byte becomes two lowercase hex digits, so the result is always 64 characters.
     */
    public static String sha256Hex(final byte[] data) throws NoSuchAlgorithmException {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        final StringBuilder hex = new StringBuilder();
        for (final byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Returns null for a missing or unreadable file rather than throwing.
     */
    public static String hashFile(final File file) {
        try {
            if (file.exists()) {
                return sha256Hex(readStream(new FileInputStream(file)));
            }
        } catch (final Exception ignored) {
        }
        return null;
    }

    // Sends only the buttons whose state changed since the last call.
    public static void applyButtons() {
        for (int pad = 0; pad < 4; pad++) {
            // extraButtons is merged into pad 0 only. For example, if last was 0b0101 and pressed
            // is 0b0110, changed is 0b0011: bit 0 is sent as released and bit 1 as pressed.
            final int pressed = gamepadButtons[pad] | touchButtons[pad] | (pad == 0 ? extraButtons : 0);
            final int changed = lastButtons[pad] ^ pressed;
            for (int bit = 0; bit < 16; bit++) {
                final int mask = 1 << bit;
                if ((changed & mask) != 0) {
                    NativeBridge.setButton(pad, bit, (mask & pressed) != 0);
                }
            }
            // Updating lastButtons only after sending keeps the next call's diff correct;
            // GamepadInputHandler calls this while holding the EmulatorState class lock.
            lastButtons[pad] = pressed;
        }
    }
}
