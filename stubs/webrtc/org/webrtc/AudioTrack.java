// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): an audio track (no audio flows here).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) {
    super(id, AUDIO_TRACK_KIND);
  }
}
