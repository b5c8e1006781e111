// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): what a capturer reports to its video source.
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);
}
