// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a consumer of video frames.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
