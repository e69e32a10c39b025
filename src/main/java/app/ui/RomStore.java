package app.ui;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Where downloaded games live: files/games/<id>.v32 or <id>.zip, a .part file while downloading
 * and a .sha256 file holding the checksum of the installed copy.
 */
public final class RomStore {
    public final File dir;

    public RomStore(Context context) {
        dir = new File(context.getFilesDir(), "games");
        dir.mkdirs();
    }

    public final File partFile(GameInfo game) {
        return new File(dir, game.id + ".part");
    }

    // The download keeps the catalog's format: a zipped game stays a .zip.
    public final File archiveFile(GameInfo game) {
        return new File(dir, game.id + (game.zipped ? ".zip" : ".v32"));
    }

    public final File checksumFile(GameInfo game) {
        return new File(dir, game.id + ".sha256");
    }

    // The file the emulator plays and the details are read from.
    public final File gameFile(GameInfo game) {
        return archiveFile(game);
    }

    // The checksum file is written last, so a game without one is not complete.
    public final boolean isInstalled(GameInfo game) {
        return archiveFile(game).exists() && checksumFile(game).exists();
    }

    // An installed copy whose checksum is not the catalog's is an older version.
    public final boolean hasUpdate(GameInfo game) {
        if (!isInstalled(game)) return false;
        try {
            String installed = new String(Files.readAllBytes(checksumFile(game).toPath()), StandardCharsets.US_ASCII).trim();
            return !installed.equalsIgnoreCase(game.sha256);
        } catch (IOException e) {
            return false;
        }
    }

    // Lowercase hex SHA-256 of a whole file.
    public static String sha256Hex(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) sha256.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            for (byte b : sha256.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
