package app.encoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

/**
 * The cheapest chain of edges as segments in text order: one per run of the same mode and
 * charset, with an ECI segment before a byte run whose charset is not the one in force.
 */
public final class SegmentList {
  public final Encoder encoder;
  public final List<EncodedSegment> segments = new ArrayList<>();

  /**
   * version is not needed here: the edges already hold their costs.
   */
  public SegmentList(Encoder encoder, Version version, Edge last) {
    this.encoder = encoder;
    // The chain runs from the last edge back, so it is reversed into text order.
    List<Edge> chain = new ArrayList<>();
    for (Edge edge = last; edge != null; edge = edge.previous) {
      chain.add(edge);
    }
    Collections.reverse(chain);
    for (int i = 0; i < chain.size(); ) {
      Edge first = chain.get(i);
      int length = 0;
      // Merge the following edges of the same mode and charset into one segment.
      for (; i < chain.size() && chain.get(i).mode == first.mode
          && chain.get(i).charsetIndex == first.charsetIndex; ++i) {
        length += chain.get(i).characterLength;
      }
      if (first.mode == Mode.BYTE) {
        // Same rule as the ECI cost in Edge: the edge before holds the charset in force,
        // ISO-8859-1 (0) at the start.
        if (first.charsetIndex != (first.previous == null ? 0 : first.previous.charsetIndex)) {
          segments.add(
              new EncodedSegment(this, Mode.ECI, first.fromPosition, first.charsetIndex, 0));
        }
      }
      segments.add(
          new EncodedSegment(this, first.mode, first.fromPosition, first.charsetIndex, length));
    }
  }

  @Override
  public final String toString() {
    // For example "ALPHANUMERIC(ABC),NUMERIC(123)".
    StringBuilder result = new StringBuilder();
    for (EncodedSegment segment : segments) {
      if (result.length() > 0) {
        result.append(',');
      }
      result.append(segment);
    }
    return result.toString();
  }
}
