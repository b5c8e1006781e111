// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a video track; while enabled it passes its source's frames to its sinks.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
  private final VideoSource source;
  private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

  VideoTrack(String id, VideoSource source) {
    super(id, VIDEO_TRACK_KIND);
    this.source = source;
    source.tracks.add(this);
  }

  public void addSink(VideoSink sink) {
    // A null sink is accepted here; WebRTC throws IllegalArgumentException.
    sinks.addIfAbsent(sink);
  }

  public void removeSink(VideoSink sink) {
    sinks.remove(sink);
  }

  @Override
  public void dispose() {
    super.dispose();
    sinks.clear();
    source.tracks.remove(this);
  }

  void deliver(VideoFrame frame) {
    if (!enabled || disposed) return;
    for (VideoSink sink : sinks) sink.onFrame(frame);
  }
}
