// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a renderer without GL. It keeps the last frame it
// accepts (after fps reduction) and hands frame listeners a Bitmap of it.
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class EglRenderer implements VideoSink {
  public interface FrameListener {
    void onFrame(Bitmap frame);
  }

  protected final String name;
  private final Object lock = new Object();
  private final Map<FrameListener, Float> frameListeners = new LinkedHashMap<>();
  private boolean initialized;
  private boolean mirror;
  private float layoutAspectRatio;
  private long minRenderPeriodNs;
  private long lastRenderTimeNs;
  private VideoFrame lastFrame;

  public EglRenderer(String name) {
    this.name = name;
  }

  /**
   * Only flags are set: no render thread or EGL context is made here, unlike WebRTC.
   */
  public void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
    synchronized (lock) {
      initialized = true;
      minRenderPeriodNs = 0;
    }
  }

  public void createEglSurface(Surface surface) {}

  public void createEglSurface(SurfaceTexture surfaceTexture) {}

  /**
   * The callback runs at once on the caller's thread. WebRTC runs it after its render thread has
   * released the surface.
   */
  public void releaseEglSurface(Runnable completionCallback) {
    completionCallback.run();
  }

  /** Drops the last frame and the listeners; frames are ignored until the next init. */
  public void release() {
    synchronized (lock) {
      initialized = false;
      frameListeners.clear();
      keepFrame(null);
    }
  }

  public void setMirror(boolean mirror) {
    this.mirror = mirror;
  }

  public void setLayoutAspectRatio(float layoutAspectRatio) {
    this.layoutAspectRatio = layoutAspectRatio;
  }

  /** At most fps frames a second are accepted; 0 accepts none. */
  public void setFpsReduction(float fps) {
    synchronized (lock) {
      minRenderPeriodNs = fps <= 0 ? Long.MAX_VALUE : (long) (1e9 / fps);
    }
  }

  public void disableFpsReduction() {
    setFpsReduction(Float.POSITIVE_INFINITY);
  }

  public void pauseVideo() {
    setFpsReduction(0);
  }

  public void addFrameListener(FrameListener listener, float scale) {
    addFrameListener(listener, scale, null);
  }

  /**
   * The listener gets one Bitmap, scaled by scale: of the last frame at once if there is one, else
   * of the next frame. The drawer is not used.
   */
  public void addFrameListener(FrameListener listener, float scale, RendererCommon.GlDrawer drawer) {
    VideoFrame frame;
    synchronized (lock) {
      frame = lastFrame;
      if (frame == null) {
        frameListeners.put(listener, scale);
        return;
      }
      frame.retain();
    }
    try {
      listener.onFrame(toBitmap(frame, scale));
    } finally {
      frame.release();
    }
  }

  public void removeFrameListener(FrameListener listener) {
    synchronized (lock) {
      frameListeners.remove(listener);
    }
  }

  @Override
  public void onFrame(VideoFrame frame) {
    Map<FrameListener, Float> listeners;
    synchronized (lock) {
      long now = System.nanoTime();
      if (!initialized || minRenderPeriodNs == Long.MAX_VALUE
          || (minRenderPeriodNs > 0 && now - lastRenderTimeNs < minRenderPeriodNs)) {
        return;
      }
      lastRenderTimeNs = now;
      frame.retain();
      keepFrame(frame);
      listeners = new LinkedHashMap<>(frameListeners);
      frameListeners.clear();
    }
    for (Map.Entry<FrameListener, Float> entry : listeners.entrySet()) {
      entry.getKey().onFrame(toBitmap(frame, entry.getValue()));
    }
  }

  /** Clears the image: the last frame is dropped. */
  public void clearImage() {
    synchronized (lock) {
      keepFrame(null);
    }
  }

  private void keepFrame(VideoFrame frame) {
    if (lastFrame != null) lastFrame.release();
    lastFrame = frame;
  }

  /** The frame upright (rotation applied), scaled, in ARGB; null when the scaled size is empty. */
  static Bitmap toBitmap(VideoFrame frame, float scale) {
    int width = Math.round(frame.getRotatedWidth() * scale);
    int height = Math.round(frame.getRotatedHeight() * scale);
    if (width <= 0 || height <= 0) return null;
    VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
    ByteBuffer y = i420.getDataY();
    ByteBuffer u = i420.getDataU();
    ByteBuffer v = i420.getDataV();
    int bufferWidth = i420.getWidth();
    int bufferHeight = i420.getHeight();
    int[] pixels = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int rx = col * frame.getRotatedWidth() / width;
        int ry = row * frame.getRotatedHeight() / height;
        int sx = rx;
        int sy = ry;
        switch (frame.getRotation() % 360) {
          case 90:
            sx = ry;
            sy = bufferHeight - 1 - rx;
            break;
          case 180:
            sx = bufferWidth - 1 - rx;
            sy = bufferHeight - 1 - ry;
            break;
          case 270:
            sx = bufferWidth - 1 - ry;
            sy = rx;
            break;
          default:
        }
        int c = (y.get(sy * i420.getStrideY() + sx) & 0xff) - 16;
        int d = (u.get(sy / 2 * i420.getStrideU() + sx / 2) & 0xff) - 128;
        int e = (v.get(sy / 2 * i420.getStrideV() + sx / 2) & 0xff) - 128;
        pixels[row * width + col] = 0xff000000 | clamp((298 * c + 409 * e + 128) >> 8) << 16
            | clamp((298 * c - 100 * d - 208 * e + 128) >> 8) << 8 | clamp((298 * c + 516 * d + 128) >> 8);
      }
    }
    i420.release();
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
  }

  private static int clamp(int value) {
    return Math.max(0, Math.min(255, value));
  }
}
