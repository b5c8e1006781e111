// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): the sender of one local track, with its parameters (one encoding).
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;

public class RtpSender {
  private final MediaStreamTrack track;
  final String streamId;
  final long ssrc;
  private RtpParameters parameters;

  RtpSender(MediaStreamTrack track, String streamId, long ssrc) {
    this.track = track;
    this.streamId = streamId;
    this.ssrc = ssrc;
    parameters = new RtpParameters(new ArrayList<>(Collections.singletonList(new RtpParameters.Encoding())));
  }

  public MediaStreamTrack track() {
    return track;
  }

  public String id() {
    return track.id();
  }

  /**
   * Gives the stored object; WebRTC returns a new copy.
   */
  public synchronized RtpParameters getParameters() {
    return parameters;
  }

  public synchronized boolean setParameters(RtpParameters parameters) {
    this.parameters = parameters;
    return true;
  }
}
