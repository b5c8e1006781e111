// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a stream: an id and its audio and video tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
  public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
  public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
  private final String id;

  MediaStream(String id) {
    this.id = id;
  }

  public boolean addTrack(AudioTrack track) {
    return ((CopyOnWriteArrayList<AudioTrack>) audioTracks).addIfAbsent(track);
  }

  public boolean addTrack(VideoTrack track) {
    return ((CopyOnWriteArrayList<VideoTrack>) videoTracks).addIfAbsent(track);
  }

  public boolean removeTrack(AudioTrack track) {
    return audioTracks.remove(track);
  }

  public boolean removeTrack(VideoTrack track) {
    return videoTracks.remove(track);
  }

  /** Disposes its tracks and empties it. */
  public void dispose() {
    for (AudioTrack track : audioTracks) track.dispose();
    for (VideoTrack track : videoTracks) track.dispose();
    audioTracks.clear();
    videoTracks.clear();
  }

  public String getId() {
    return id;
  }
}
