// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): one m-line's transceiver, as reported by onTrack.
package org.webrtc;

public class RtpTransceiver {
  private final String mid;
  private final RtpReceiver receiver;

  RtpTransceiver(String mid, RtpReceiver receiver) {
    this.mid = mid;
    this.receiver = receiver;
  }

  public String getMid() {
    return mid;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}
