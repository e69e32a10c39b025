package app.encoder;

import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

/**
 * One step of the search: characterLength characters from fromPosition in one mode and one
 * charset, the byte data's own in byte mode, else the one in force. cost is the bit count of the
 * whole chain up to and including this step.
 */
public final class Edge {
  public final Mode mode;
  public final int fromPosition;
  public final int charsetIndex;
  public final int characterLength;
  public final Edge previous;
  public final int cost;

  public Edge(
      Encoder encoder,
      Mode mode,
      int fromPosition,
      int charsetIndex,
      int characterLength,
      Edge previous,
      Version version) {
    this.mode = mode;
    this.fromPosition = fromPosition;
    // Byte data reads as ISO-8859-1 (0) until an ECI names another charset. An edge in another
    // mode keeps the charset in force, so the search keeps chains that differ in it apart.
    this.charsetIndex = mode == Mode.BYTE || previous == null ? charsetIndex : previous.charsetIndex;
    this.characterLength = characterLength;
    this.previous = previous;
    int size = previous == null ? 0 : previous.cost;
    // A new segment starts here: 4 bits of mode, then the character count, whose width depends on
    // the mode and the version.
    if (previous == null || previous.mode != mode || previous.charsetIndex != this.charsetIndex) {
      size += 4 + mode.getCharacterCountBits(version);
    }
    switch (mode) {
      case NUMERIC:
        // Groups of 1, 2 or 3 digits take 4, 7 or 10 bits.
        size += characterLength == 1 ? 4 : characterLength == 2 ? 7 : 10;
        break;
      case ALPHANUMERIC:
        // A pair takes 11 bits, a single character 6.
        size += characterLength == 1 ? 6 : 11;
        break;
      case KANJI:
        size += 13;
        break;
      case BYTE:
        // 8 bits per byte the characters take in this edge's charset.
        size += 8 * encoder.text.substring(fromPosition, fromPosition + characterLength)
            .getBytes(encoder.encoderSet.encoders[charsetIndex].charset()).length;
        // A charset other than the one in force costs an ECI segment: 4 bits of mode and an 8-bit
        // designator. SegmentList emits it on the same rule.
        if (charsetIndex != (previous == null ? 0 : previous.charsetIndex)) {
          size += 4 + 8;
        }
        break;
      default:
        throw new IllegalStateException("Illegal mode " + mode);
    }
    cost = size;
  }
}
