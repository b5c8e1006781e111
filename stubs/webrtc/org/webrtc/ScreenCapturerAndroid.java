// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): the screen capturer. No MediaProjection is made:
// while started it feeds black frames of the asked size and rate (FrameTicker) to its observer.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer, VideoSink {
  private CapturerObserver capturerObserver;
  private FrameTicker ticker;
  private boolean running;

  /** The permission result and the projection callback are not used: there is no projection here. */
  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {}

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    this.capturerObserver = capturerObserver;
    ticker = new FrameTicker(surfaceTextureHelper.getHandler(), this);
  }

  @Override
  public synchronized void startCapture(int width, int height, int fps) {
    running = true;
    ticker.start(width, height, fps);
    capturerObserver.onCapturerStarted(true);
  }

  @Override
  public synchronized void stopCapture() {
    if (!running) return;
    running = false;
    ticker.stop();
    capturerObserver.onCapturerStopped();
  }

  @Override
  public synchronized void dispose() {
    // Leaves the capturer usable; WebRTC marks it disposed and later calls throw.
    stopCapture();
  }

  @Override
  public synchronized void changeCaptureFormat(int width, int height, int fps) {
    if (running) ticker.start(width, height, fps);
  }

  @Override
  public void onFrame(VideoFrame frame) {
    capturerObserver.onFrameCaptured(frame);
  }

  @Override
  public boolean isScreencast() {
    return true;
  }
}
