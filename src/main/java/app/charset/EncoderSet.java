package app.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The charsets a text needs for byte mode: ISO-8859-1 first, then the priority charset if one is
 * given, then UTF-8 only when some character fits none of those.
 */
public final class EncoderSet {
  public final CharsetEncoder[] encoders;
  /**
   * Index of the priority charset in encoders, or -1 when none was given.
   */
  public final int priorityIndex;

  public EncoderSet(String text, Charset priorityCharset) {
    List<CharsetEncoder> list = new ArrayList<>();
    // ISO-8859-1 is the QR default for byte mode, so it needs no ECI.
    list.add(StandardCharsets.ISO_8859_1.newEncoder());
    if (priorityCharset != null && !priorityCharset.equals(StandardCharsets.ISO_8859_1)) {
      list.add(priorityCharset.newEncoder());
    }
    priorityIndex = priorityCharset == null ? -1 : list.size() - 1;
    boolean needsUtf8 = false;
    // Checked a char at a time, as Encoder.addEdges asks.
    for (int i = 0; i < text.length() && !needsUtf8; ++i) {
      String c = String.valueOf(text.charAt(i));
      needsUtf8 = true;
      for (CharsetEncoder encoder : list) {
        needsUtf8 &= !encoder.canEncode(c);
      }
    }
    // Not added twice when the priority charset is already UTF-8.
    if (needsUtf8 && !list.get(list.size() - 1).charset().equals(StandardCharsets.UTF_8)) {
      list.add(StandardCharsets.UTF_8.newEncoder());
    }
    encoders = list.toArray(new CharsetEncoder[0]);
  }
}
