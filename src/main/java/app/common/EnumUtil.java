package app.common;

public final class EnumUtil {
  /**
   * Ordinal of a version size class given as an int: small 0 (versions 1-9), medium 1 (10-26),
   * large 2 (27-40). The int already is that ordinal, so it is returned unchanged; callers such as
   * Encoder.versionFor treat anything other than 0 or 1 as large.
   */
  public static int ordinal(int sizeClass) {
    return sizeClass;
  }
}
