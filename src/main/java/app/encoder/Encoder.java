/*
 * Splits the text into QR segments by finding the cheapest path through a table of edges indexed
 * by end position, charset index and mode slot. encode seeds the table at position 0. It then
 * walks the positions in ascending order and extends every edge that ends there through addEdges,
 * which proposes byte, Kanji, alphanumeric and numeric steps starting at that position. relaxEdge
 * keeps only the cheapest edge for each end position, charset and mode. The cheapest edge ending
 * at the text's length becomes the tail handed to SegmentList. Edge costs are computed by the Edge
 * constructor.
 */
package app.encoder;

import java.nio.charset.Charset;

import app.charset.EncoderSet;
import com.google.zxing.WriterException;
import app.common.EnumUtil;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

public final class Encoder {
  public final String text;
  public final boolean fnc1;
  public final EncoderSet encoderSet;
  public final int versionNumber;

  public Encoder(String text, Charset defaultCharset, boolean fnc1, int versionNumber) {
    this.text = text;
    this.fnc1 = fnc1;
    this.encoderSet = new EncoderSet(text, defaultCharset);
    this.versionNumber = versionNumber;
  }

  /**
   * Stores the edge at its end position, blockBoundary plus its character length, in the slot for
   * its mode: Kanji 0, alphanumeric 1, numeric 2, byte 3. On equal cost the edge already stored is
   * kept. Any other mode throws.
   */
  public static void relaxEdge(Edge[][][] edges, int blockBoundary, Edge edge) {
    Edge[] nodes = edges[blockBoundary + edge.characterLength][edge.charsetIndex];
    int nodeIndex;
    switch (edge.mode) {
      case NUMERIC:
        nodeIndex = 2;
        break;
      case ALPHANUMERIC:
        nodeIndex = 1;
        break;
      case KANJI:
        nodeIndex = 0;
        break;
      case BYTE:
        nodeIndex = 3;
        break;
      default:
        throw new IllegalStateException("Illegal mode " + edge.mode);
    }
    Edge other = nodes[nodeIndex];
    if (other == null || other.cost > edge.cost) {
      nodes[nodeIndex] = edge;
    }
  }

  public final SegmentList encode(Version version) throws WriterException {
    // The text must be non-empty, because addEdges reads charAt(0). The table has text length plus
    // one end positions, times the number of charsets, times four mode slots.
    Edge[][][] edges = new Edge[text.length() + 1][encoderSet.encoders.length][4];
    addEdges(version, edges, 0, null);

    // Extend every edge that ends before the end of the input.
    for (int i = 1; i <= text.length(); ++i) {
      // Ascending order is required. Edges only reach forward by at least one char, so every node
      // at i is settled before it is extended. Nodes at the final position are never extended.
      for (int cv = 0; cv < encoderSet.encoders.length; ++cv) {
        for (int j = 0; j < 4; ++j) {
          if (edges[i][cv][j] != null && i < text.length()) {
            addEdges(version, edges, i, edges[i][cv][j]);
          }
        }
      }
    }

    // Start selecting the best final node.
    int minimalJ = -1;
    int minimalCv = -1;
    int minimalCost = Integer.MAX_VALUE;
    // Strict less-than keeps the first minimum found, so ties go to the lower charset index and
    // then to the lower mode slot.
    for (int cv = 0; cv < encoderSet.encoders.length; ++cv) {
      for (int j = 0; j < 4; ++j) {
        if (edges[text.length()][cv][j] != null
            && edges[text.length()][cv][j].cost < minimalCost) {
          minimalJ = j;
          minimalCv = cv;
          minimalCost = edges[text.length()][cv][j].cost;
        }
      }
    }
    // Reached only when no edge ends at the text's length.
    if (minimalCv < 0) {
      throw new WriterException("Internal error: failed to encode \"" + text + "\"");
    }
    return new SegmentList(
        this, version, edges[text.length()][minimalCv][minimalJ]);
  }

  public final void addEdges(
      Version version,
      Edge[][][] edges,
      int i,
      Edge previous) {
    // When the priority encoder can encode the current char, the loop runs once and only that
    // charset yields a byte edge. Otherwise every charset able to encode the char yields one.
    int iteratorCharsetCv = encoderSet.encoders.length;
    boolean splitAll = true;
    if (encoderSet.priorityIndex >= 0
        && encoderSet.encoders[encoderSet.priorityIndex].canEncode(text.charAt(i) + "")) {
      iteratorCharsetCv = encoderSet.priorityIndex + 1;
      splitAll = false;
    }

    for (int cv = splitAll ? 0 : encoderSet.priorityIndex;
        cv < iteratorCharsetCv; ++cv) {
      if (encoderSet.encoders[cv].canEncode(text.charAt(i) + "")) {
        // Append a byte-mode step if this character can be encoded.
        relaxEdge(
            edges,
            i,
            new Edge(
                this, Mode.BYTE, i, cv, 1, previous, version));
      }
    }
    // Kanji edges are given charset index 0; Edge keeps the charset in force.
    if (Encoder.canEncodeMode(Mode.KANJI, text.charAt(i))) {
      // Append a Kanji-mode step if this character can be encoded.
      relaxEdge(
          edges,
          i,
          new Edge(
              this, Mode.KANJI, i, 0, 1, previous, version));
    }

    int textLength = text.length();
    // Pairs two alphanumeric chars: "AB" gives length 2, while an "A" followed by a lowercase
    // letter gives length 1.
    if (Encoder.canEncodeMode(Mode.ALPHANUMERIC, text.charAt(i))) {
      int length =
          i + 1 < textLength && Encoder.canEncodeMode(Mode.ALPHANUMERIC, text.charAt(i + 1))
          ? 2
          : 1;
      relaxEdge(
          edges,
          i,
          new Edge(
              this, Mode.ALPHANUMERIC, i, 0, length, previous, version));
    }

    // Groups up to three digits. For "12345", i=0 gives length 3, and i=3 has only two digits
    // left, so it gives length 2.
    if (Encoder.canEncodeMode(Mode.NUMERIC, text.charAt(i))) {
      int length = 1;
      if (i + 1 < textLength
          && canEncodeMode(Mode.NUMERIC, text.charAt(i + 1))) {
        length++;
        if (i + 2 < textLength
            && canEncodeMode(Mode.NUMERIC, text.charAt(i + 2))) {
          length++;
        }
      }
      relaxEdge(
          edges,
          i,
          new Edge(
              this, Mode.NUMERIC, i, 0, length, previous, version));
    }
  }

  public static boolean canEncodeMode(Mode mode, char c) {
    switch (mode) {
      case BYTE:
        return true;
      case NUMERIC:
        return c >= '0' && c <= '9';
      case ALPHANUMERIC:
        // Chars at or above '`' are rejected before the lookup, so the table is only indexed below
        // that. A -1 entry marks a char the mode cannot hold.
        return (c < '`' ? QrCharacters.alphanumericTable[c] : -1) != -1;
      case KANJI:
        return QrCharacters.isKanji(String.valueOf(c));
      default:
        return false;
    }
  }

  /**
   * Maps the ordinal returned by EnumUtil.ordinal to a fixed version: 0 gives 9, 1 gives 26, and
   * anything else gives 40.
   */
  public static Version versionFor(int versionSize) {
    switch (EnumUtil.ordinal(versionSize)) {
      case 0:
        return Version.getVersionForNumber(9);
      case 1:
        return Version.getVersionForNumber(26);
      default:
        return Version.getVersionForNumber(40);
    }
  }
}
