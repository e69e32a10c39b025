package app.encoder;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class QrCharacters {
  /**
   * Value of each character below '`' in alphanumeric mode, -1 for characters outside the set.
   */
  public static final int[] alphanumericTable = new int['`'];

  static {
    Arrays.fill(alphanumericTable, -1);
    // A character's value is its index in this string.
    String set = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
    for (int i = 0; i < set.length(); ++i) {
      alphanumericTable[set.charAt(i)] = i;
    }
  }

  /**
   * True when text is one character that Shift_JIS encodes as two bytes in a QR Kanji range,
   * 0x8140-0x9FFC or 0xE040-0xEBBF.
   */
  public static boolean isKanji(String text) {
    // Characters Shift_JIS cannot map become '?', a single byte, and are rejected.
    byte[] bytes = text.getBytes(Charset.forName("Shift_JIS"));
    if (bytes.length != 2) {
      return false;
    }
    int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    return (code >= 0x8140 && code <= 0x9FFC) || (code >= 0xE040 && code <= 0xEBBF);
  }
}
