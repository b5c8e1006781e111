// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a sender's encoding parameters.
package org.webrtc;

import java.util.List;

public class RtpParameters {
  public static class Encoding {
    public String rid;
    public boolean active;
    public Integer maxBitrateBps;
    public Integer minBitrateBps;
    public Integer maxFramerate;
    public Double scaleResolutionDownBy;

    public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
      this.rid = rid;
      this.active = active;
      this.scaleResolutionDownBy = scaleResolutionDownBy;
    }
  }

  public final List<Encoding> encodings;

  RtpParameters(List<Encoding> encodings) {
    this.encodings = encodings;
  }
}
