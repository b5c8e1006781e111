// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a processor between a capturer and its video source; it hands its frames to the sink it is given.
package org.webrtc;

public interface VideoProcessor extends CapturerObserver {
  void setSink(VideoSink sink);
}
