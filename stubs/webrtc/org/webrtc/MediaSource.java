// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a media source.
package org.webrtc;

public class MediaSource {
  MediaSource() {}

  public void dispose() {}
}
