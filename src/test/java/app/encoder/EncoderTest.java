package app.encoder;

import static org.junit.Assert.assertEquals;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.Version;

import org.junit.Test;

public final class EncoderTest {
  // Versions 1-9 share the same character count widths.
  private static final Version VERSION = Version.getVersionForNumber(9);

  private static String encode(String text) throws WriterException {
    return new Encoder(text, null, false, 0).encode(VERSION).toString();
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
