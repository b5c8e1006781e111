// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): one m-line's transceiver, as reported by onTrack.
package org.webrtc;

public class RtpTransceiver {
  private final RtpReceiver receiver;

  RtpTransceiver(RtpReceiver receiver) {
    this.receiver = receiver;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}
