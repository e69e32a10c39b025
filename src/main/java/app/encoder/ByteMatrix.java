package app.encoder;

public final class ByteMatrix {
  public final byte[][] bytes;
  public final int width;
  public final int height;

  public ByteMatrix(int width, int height) {
    // Stored row-major: the outer index is the row, so get and set take (x, y) but read
    // bytes[y][x].
    bytes = new byte[height][width];
    this.width = width;
    this.height = height;
  }

  /**
   * @param x      The horizontal component (i.e. which column)
   * @param y      The vertical component (i.e. which row)
   * @return the value of the given element
   */
  public final byte get(int x, int y) {
    return bytes[y][x];
  }

  /**
   * @param x an x coordinate, 0 <= x < width
   * @param y a y coordinate, 0 <= y < height
   * @param value the value to write
   */
  public final void set(int x, int y, int value) {
    // Only the low 8 bits are kept by the cast; e.g. 257 stores 1.
    bytes[y][x] = (byte) value;
  }

  @Override
  public final String toString() {
    // Each cell prints as two characters; this capacity is only an initial size.
    StringBuilder result = new StringBuilder(2 * width * height + 2);
    for (int y = 0; y < height; ++y) {
      byte[] bytesY = bytes[y];
      for (int x = 0; x < width; ++x) {
        switch (bytesY[x]) {
          case 0:
            result.append(" 0");
            break;
          case 1:
            result.append(" 1");
            break;
          // Any value other than 0 or 1 prints as two spaces.
          default:
            result.append("  ");
            break;
        }
      }
      result.append('\n');
    }
    return result.toString();
  }
}
