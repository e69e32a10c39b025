package app.encoder;

import static org.junit.Assert.assertEquals;

import com.google.zxing.DecodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.CharacterSetECI;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

public final class EncoderTest {
  // Versions 1-9 share the same character count widths.
  private static final Version VERSION = Version.getVersionForNumber(9);

  private static String encode(String text) throws WriterException {
    return new Encoder(text, null, false, 0).encode(VERSION).toString();
  }

  // The segments as a QR bit stream, read back by ZXing's own decoder, which takes byte data as
  // ISO-8859-1 until an ECI names another charset.
  private static String readBack(String text, Charset charset) throws Exception {
    Encoder encoder = new Encoder(text, charset, false, 0);
    Version version = Encoder.versionFor(0);
    BitArray bits = new BitArray();
    for (EncodedSegment segment : encoder.encode(version).segments) {
      Charset segmentCharset = encoder.encoderSet.encoders[segment.index].charset();
      bits.appendBits(segment.mode.getBits(), 4);
      if (segment.mode == Mode.ECI) {
        bits.appendBits(CharacterSetECI.getCharacterSetECI(segmentCharset).getValue(), 8);
        continue;
      }
      bits.appendBits(segment.encodedLength(), segment.mode.getCharacterCountBits(version));
      String part = text.substring(segment.start, segment.start + segment.length);
      if (segment.mode == Mode.BYTE) {
        for (byte b : part.getBytes(segmentCharset)) {
          bits.appendBits(b & 0xFF, 8);
        }
      } else if (segment.mode == Mode.NUMERIC) {
        // Groups of 3, 2 or 1 digits in 10, 7 or 4 bits.
        for (int i = 0; i < part.length(); i += 3) {
          String group = part.substring(i, Math.min(i + 3, part.length()));
          bits.appendBits(Integer.parseInt(group), group.length() * 3 + 1);
        }
      } else {
        throw new AssertionError("not written for " + segment.mode);
      }
    }
    bits.appendBits(0, 4);
    byte[] bytes = new byte[bits.getSizeInBytes()];
    bits.toBytes(0, bytes, 0, bytes.length);
    Method decode = Class.forName("com.google.zxing.qrcode.decoder.DecodedBitStreamParser")
        .getDeclaredMethod("decode", byte[].class, Version.class, ErrorCorrectionLevel.class, Map.class);
    decode.setAccessible(true);
    return ((DecoderResult) decode.invoke(null, bytes, version, ErrorCorrectionLevel.L,
        Map.of(DecodeHintType.CHARACTER_SET, "ISO-8859-1"))).getText();
  }

  @Test
  public void byteRunsReadBackInTheirCharsets() throws Exception {
    // A run back in ISO-8859-1 after UTF-8, and a given charset, each need an ECI.
    for (String text : new String[] {"Preis: 5\u20ac, Gr\u00f6\u00dfe: s\u00fc\u00df", "\u0141\u00e9\u00e9\u00e9\u00e9"}) {
      assertEquals(text, readBack(text, null));
    }
    assertEquals("Gr\u00fc\u00dfe", readBack("Gr\u00fc\u00dfe", StandardCharsets.UTF_8));
    assertEquals("\u039a\u03b1\u03bb\u03b7\u03bc\u03ad\u03c1\u03b1", readBack("\u039a\u03b1\u03bb\u03b7\u03bc\u03ad\u03c1\u03b1", Charset.forName("ISO-8859-7")));
    assertEquals("\uff76\uff80\uff76\uff85", readBack("\uff76\uff80\uff76\uff85", Charset.forName("Shift_JIS")));
  }

  @Test
  public void theCharsetInForceCarriesAcrossOtherModes() throws WriterException {
    // Staying in UTF-8 through the digits saves the second ECI that ISO-8859-1 for the e's needs.
    assertEquals("ECI(UTF-8),BYTE(.....),NUMERIC(123456789),BYTE(.)",
        encode("\u20ac\u00e9\u00e9\u00e9\u00e9123456789\u20ac"));
  }

  @Test
  public void mixedTextSplitsIntoAlphanumericNumericAndByte() throws WriterException {
    // 11 digits in numeric (51 bits with header) beat carrying them in the alphanumeric run (61).
    assertEquals("ALPHANUMERIC(ABCD),NUMERIC(12345678901),BYTE(abc)", encode("ABCD12345678901abc"));
  }

  @Test
  public void textOutsideIso88591GetsEci() throws WriterException {
    // L and z with marks are not in ISO-8859-1, so the whole word goes to UTF-8 behind an ECI.
    assertEquals("ECI(UTF-8),BYTE(..d.)", encode("\u0141\u00f3d\u017a"));
  }

  @Test
  public void cheaperSplitWins() throws WriterException {
    // One digit in byte mode is 8 bits; a numeric segment for it would add 18 and a new byte
    // header 12.
    assertEquals("BYTE(a1b)", encode("a1b"));
  }

  @Test
  public void versionForMapsSizeClasses() {
    assertEquals(9, Encoder.versionFor(0).getVersionNumber());
    assertEquals(26, Encoder.versionFor(1).getVersionNumber());
    assertEquals(40, Encoder.versionFor(2).getVersionNumber());
  }
}
