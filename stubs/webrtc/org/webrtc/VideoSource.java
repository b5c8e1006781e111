// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a video source. Frames given to its capturer observer are
// adapted (adaptOutputFormat), passed through the video processor if one is set, then to every track made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
  final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  private final VideoSink toTracks = frame -> {
    for (VideoTrack track : tracks) track.deliver(frame);
  };
  private volatile VideoProcessor videoProcessor;
  private int maxLongSide;
  private int maxShortSide;
  private int maxFps;
  private long lastFrameTimeNs;

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {
      VideoProcessor processor = videoProcessor;
      if (processor != null) processor.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
      VideoProcessor processor = videoProcessor;
      if (processor != null) processor.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      VideoFrame adapted = adapt(frame);
      if (adapted == null) return;
      VideoProcessor processor = videoProcessor;
      if (processor != null) processor.onFrameCaptured(adapted); else toTracks.onFrame(adapted);
      if (adapted != frame) adapted.release();
    }
  };

  VideoSource() {}

  /** Frames are cropped to the aspect ratio and scaled down to fit width x height (either orientation), at most fps a second. */
  public synchronized void adaptOutputFormat(int width, int height, int fps) {
    maxLongSide = Math.max(width, height);
    maxShortSide = Math.min(width, height);
    maxFps = fps;
  }

  public void setVideoProcessor(VideoProcessor newVideoProcessor) {
    if (videoProcessor != null) videoProcessor.setSink(null);
    videoProcessor = newVideoProcessor;
    if (newVideoProcessor != null) newVideoProcessor.setSink(toTracks);
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  @Override
  public void dispose() {
    setVideoProcessor(null);
    super.dispose();
  }

  /** The frame itself, a new adapted frame, or null when it comes too soon for maxFps. */
  private synchronized VideoFrame adapt(VideoFrame frame) {
    long now = System.nanoTime();
    if (maxFps > 0 && lastFrameTimeNs != 0 && now - lastFrameTimeNs < 800_000_000L / maxFps) return null;
    lastFrameTimeNs = now;
    int width = frame.getBuffer().getWidth();
    int height = frame.getBuffer().getHeight();
    if (maxLongSide == 0 || maxShortSide == 0) return frame;
    int targetWidth = width >= height ? maxLongSide : maxShortSide;
    int targetHeight = width >= height ? maxShortSide : maxLongSide;
    int cropWidth = Math.min(width, height * targetWidth / targetHeight);
    int cropHeight = Math.min(height, width * targetHeight / targetWidth);
    int scaleWidth = Math.min(cropWidth, targetWidth) & ~1;
    int scaleHeight = Math.min(cropHeight, targetHeight) & ~1;
    if (scaleWidth == width && scaleHeight == height || scaleWidth == 0 || scaleHeight == 0) return frame;
    return new VideoFrame(frame.getBuffer().cropAndScale((width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth,
        cropHeight, scaleWidth, scaleHeight), frame.getRotation(), frame.getTimestampNs());
  }
}
