// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): the receiver of one remote track.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }

  public String id() {
    return track.id();
  }
}
