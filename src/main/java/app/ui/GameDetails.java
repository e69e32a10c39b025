/*
 * Holds the metadata read for one game package and offers helpers that pull data out of its zip
 * file. loadArtwork screens the path and declared size, then uses readEntry to copy the whole
 * entry into memory before decoding it as a bitmap.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class GameDetails {
    public String title;
    public String version;
    public String category;
    public String updateNoticeUrl;
    public String releaseDate;
    public String author;
    public String description;
    public String coverPath;
    public String notes;
    public String license;
    public ArrayList<String> screenshots;
    public Bitmap artwork;

    /**
     * False for both null and the empty string, while whitespace-only text counts as present.
     */
    public static boolean hasText(String value) {
        return value != null && !value.isEmpty();
    }

    // Decodes an image stored under "artwork/" in the zip; other paths, paths
    // with "..", missing entries and entries over 8 MiB give null.
    public static Bitmap loadArtwork(ZipFile zip, String path) throws IOException {
        if (path == null || !path.startsWith("artwork/") || path.contains("..")) { return null; }
        ZipEntry entry = zip.getEntry(path);
        // The 8 MiB limit uses the entry's declared size, and getSize() is -1 when that size is
        // unknown, so such an entry is still read.
        if (entry == null || entry.getSize() > 8388608L) { return null; }
        byte[] bytes = readEntry(zip, entry);
        // decodeByteArray gives null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] readEntry(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream input = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            // The loop stops on the first read of zero or fewer bytes, where -1 marks the end of
            // the stream.
            while ((read = input.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
