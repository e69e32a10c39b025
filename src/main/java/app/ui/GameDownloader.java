/*
 * Downloads one catalog game into its part file, verifies it and moves it to its final archive.
 * The part file is resumed with an HTTP Range request when it is shorter than the expected size.
 * The finished file is then hashed, either whole or just its .v32 zip entry, and the result is
 * compared with the catalog SHA-256. A match renames it to the archive file and writes the
 * checksum file. Progress flows through copyWithProgress to postProgress as ProgressUpdate posts.
 * The volatile cancelled flag is polled between chunks and after each phase.
 */
package app.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import top.norlazo.return32.CatalogActivity;

/**
 * Runs one download on its own thread and always posts exactly one TrackTask (POST_DOWNLOAD)
 * through the host's handler. The message is "cancelled" on cancel, null on success and the exception text on
 * failure. The host must be a CatalogActivity.
 */
public final class GameDownloader extends Thread {
    public final GameInfo game;
    public final RomStore storage;
    public final ActivityHost host;
    /**
     * Set from another thread; volatile makes the copy loop see the change at its next chunk.
     */
    public volatile boolean cancelled;

    public GameDownloader(GameInfo game, RomStore storage, ActivityHost host) {
        this.game = game;
        this.storage = storage;
        this.host = host;
    }

    @Override
    public final void run() {
        File part = storage.partFile(game);
        String error = null;
        try {
            // A part file that is still shorter than the download is resumed.
            long downloaded = part.exists() ? part.length() : 0;
            // A part file longer than expected cannot be resumed, so it is discarded and fetched
            // from the start.
            if (downloaded > game.downloadSize) {
                part.delete();
                downloaded = 0;
            }
            // A part file already at full size skips the network and goes straight to
            // verification.
            if (downloaded < game.downloadSize) download(part, downloaded);
            if (cancelled) {
                CatalogActivity activity = (CatalogActivity) host;
                activity.mainHandler.post(new TrackTask(activity, game, "cancelled"));
                return;
            }
            // A zipped download is checked against the hash of its .v32 entry.
            String digest = game.zipped ? hashZipGame(part) : RomStore.sha256Hex(part);
            if (cancelled) {
                CatalogActivity activity = (CatalogActivity) host;
                activity.mainHandler.post(new TrackTask(activity, game, "cancelled"));
                return;
            }
            // The comparison ignores case, so the catalog hash may be written in upper-case hex.
            if (!game.sha256.equalsIgnoreCase(digest)) {
                part.delete();
                throw new IOException("the downloaded file is damaged, please try again");
            }

            File archive = storage.archiveFile(game);
            // Clears any previous archive before the part file is renamed onto that name.
            archive.delete();
            if (!part.renameTo(archive))
                throw new IOException("could not save the game");
            // The checksum file is written and synced only after the archive is in place.
            try (FileOutputStream out = new FileOutputStream(storage.checksumFile(game))) {
                out.write(game.sha256.getBytes(StandardCharsets.US_ASCII));
                out.getFD().sync();
            }
        } catch (IOException e) {
            // Falls back to toString when the exception has no message.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        CatalogActivity activity = (CatalogActivity) host;
        activity.mainHandler.post(new TrackTask(activity, game, error));
    }

    public final void download(File file, long resumeFrom) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(game.downloadUrl).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (resumeFrom > 0) {
            connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
        }
        // The connection is released however the download ends, a refused status included.
        try {
            int status = connection.getResponseCode();
            // 206 means the server honoured the Range header, so bytes are appended; a 200 carries
            // the full body, so the file is truncated and counting restarts at 0.
            boolean resuming = status == HttpURLConnection.HTTP_PARTIAL;
            if (status != HttpURLConnection.HTTP_OK && !resuming)
                throw new IOException("the server answered " + status);
            long done = resuming ? resumeFrom : 0;
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(file, resuming)) {
                // A cancel stops this copy without an exception; run checks the flag afterwards,
                // and the partial file stays for a later resume.
                copyWithProgress(in, out, done, game.downloadSize, false);
                out.getFD().sync();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns normally on cancel or at end of stream. Since lastUpdateTime starts at 0, the first
     * chunk always posts progress.
     */
    public final void copyWithProgress(InputStream in, OutputStream out,
                                  long startPosition, long totalBytes,
                                  boolean verifyPhase) throws IOException {
        byte[] buffer = new byte[65536];
        long position = startPosition;
        long lastUpdateTime = 0;
        int readBytes;
        // Progress is posted at most every 150 ms, and once more at the end.
        while (!cancelled && (readBytes = in.read(buffer)) > 0) {
            out.write(buffer, 0, readBytes);
            position += readBytes;
            long now = System.currentTimeMillis();
            if (now - lastUpdateTime > 150) {
                postProgress(position, totalBytes, verifyPhase);
                lastUpdateTime = now;
            }
        }
        postProgress(position, totalBytes, verifyPhase);
    }

    /**
     * The last ProgressUpdate argument is 0 for the verify phase and 1 for the download phase.
     */
    public final void postProgress(long done, long total, boolean verifying) {
        CatalogActivity activity = (CatalogActivity) host;
        if (verifying) activity.mainHandler.post(new ProgressUpdate(activity, game, done, total, 0));
        else activity.mainHandler.post(new ProgressUpdate(activity, game, done, total, 1));
    }

    /**
     * Hashes only the first non-directory entry whose name ends in ".v32", in any case. Its bytes
     * go to a discarding stream, so only the digest is kept, and progress is reported against
     * game.size, the unpacked size. A zip without such an entry throws.
     */
    public final String hashZipGame(File file) throws IOException {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory() || !entry.getName().toLowerCase().endsWith(".v32"))
                        continue;
                    try (OutputStream digest = new DigestOutputStream(
                            new NullOutputStream(), sha256)) {
                        copyWithProgress(zip, digest, 0, game.size, true);
                    }
                    StringBuilder hex = new StringBuilder();
                    for (byte b : sha256.digest()) hex.append(String.format("%02x", b));
                    return hex.toString();
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        throw new IOException("the downloaded file does not contain the game");
    }
}
