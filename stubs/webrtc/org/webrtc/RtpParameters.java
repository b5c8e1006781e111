// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a sender's encoding parameters.
package org.webrtc;

import java.util.List;

public class RtpParameters {
  public static class Encoding {
    public Integer maxBitrateBps;
  }

  public final List<Encoding> encodings;

  RtpParameters(List<Encoding> encodings) {
    this.encodings = encodings;
  }
}
