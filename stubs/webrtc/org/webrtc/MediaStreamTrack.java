// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a track with an id, a kind and an enabled flag.
package org.webrtc;

public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  private final String id;
  private final String kind;
  volatile boolean enabled = true;
  volatile boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    return id;
  }

  public String kind() {
    return kind;
  }

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  /**
   * Later calls do not throw here, unlike WebRTC.
   */
  public void dispose() {
    disposed = true;
  }
}
