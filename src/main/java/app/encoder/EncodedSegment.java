package app.encoder;

import app.charset.EncoderSet;
import com.google.zxing.qrcode.decoder.Mode;

/**
 * A range of the input string encoded in a single mode.
 */
public final class EncodedSegment {
  /**
   * start and length are char offsets into the encoder text; index selects the charset encoder in
   * input.encoder.encoderSet.
   */
  public final SegmentList input;
  public final Mode mode;
  public final int start;
  public final int index;
  public final int length;

  public EncodedSegment(
      SegmentList input, Mode mode, int start, int index, int length) {
    this.input = input;
    this.mode = mode;
    this.start = start;
    this.index = index;
    this.length = length;
  }

  /**
   * Character count, except in byte mode, where it is the byte count of this range in the
   * segment's charset. For example, two characters that take two bytes each give 4.
   */
  public final int encodedLength() {
    if (mode != Mode.BYTE) {
      return length;
    }
    EncoderSet encoderSet = input.encoder.encoderSet;
    return input.encoder.text.substring(start, start + length)
        .getBytes(encoderSet.encoders[index].charset()).length;
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    result.append(mode);
    result.append('(');
    // ECI segments print their charset name rather than a slice of the text.
    if (mode == Mode.ECI) {
      // Returns the name of the charset used with this ECI.
      result.append(input.encoder.encoderSet.encoders[index].charset().displayName());
    } else {
      // Returns a string of text characters in the range [ -~] (space to tilde).
      // Returns non-ASCII characters as ".".
      String text = input.encoder.text.substring(start, start + length);
      StringBuilder buffer = new StringBuilder();
      for (int i = 0; i < text.length(); ++i) {
        if (text.charAt(i) >= ' ' && text.charAt(i) <= '~') {
          buffer.append(text.charAt(i));
        } else {
          buffer.append('.');
        }
      }
      result.append(buffer.toString());
    }
    result.append(')');
    return result.toString();
  }
}
