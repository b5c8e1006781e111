// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): an audio source (no audio is captured here).
package org.webrtc;

public class AudioSource extends MediaSource {
  AudioSource() {}
}
