// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a SurfaceView renderer over EglRenderer. Its frames
// report the first frame and each new resolution to the RendererEvents given to init.
package org.webrtc;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Works as WebRTC's renderer does, except that no method here checks it is called on the main
 * thread, whereas WebRTC's setEnableHardwareScaler and its view callbacks throw when called off
 * it.
 */
public class SurfaceViewRenderer extends SurfaceView implements SurfaceHolder.Callback, VideoSink {
  private final EglRenderer eglRenderer = new EglRenderer("SurfaceViewRenderer");
  private final RendererCommon.VideoLayoutMeasure videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
  private RendererCommon.RendererEvents rendererEvents;
  private boolean initialized;
  private boolean isRenderingPaused;
  private boolean isFirstFrameRendered;
  private boolean enableFixedSize;
  private int rotatedFrameWidth;
  private int rotatedFrameHeight;
  private int frameRotation;

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
    getHolder().addCallback(this);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    synchronized (this) {
      this.rendererEvents = rendererEvents;
      initialized = true;
      isRenderingPaused = false;
      isFirstFrameRendered = false;
      rotatedFrameWidth = 0;
      rotatedFrameHeight = 0;
      frameRotation = 0;
    }
    eglRenderer.init(sharedContext, EglBase.CONFIG_PLAIN, new GlRectDrawer());
  }

  public void release() {
    synchronized (this) {
      initialized = false;
    }
    eglRenderer.release();
  }

  public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
    eglRenderer.addFrameListener(listener, scale);
  }

  public void removeFrameListener(EglRenderer.FrameListener listener) {
    eglRenderer.removeFrameListener(listener);
  }

  /** When enabled, the surface takes the frame's size instead of the layout's. */
  public void setEnableHardwareScaler(boolean enabled) {
    enableFixedSize = enabled;
    updateSurfaceSize();
  }

  public void setMirror(boolean mirror) {
    eglRenderer.setMirror(mirror);
  }

  public void setScalingType(RendererCommon.ScalingType scalingType) {
    videoLayoutMeasure.setScalingType(scalingType);
    requestLayout();
  }

  public void setFpsReduction(float fps) {
    synchronized (this) {
      isRenderingPaused = fps == 0f;
    }
    eglRenderer.setFpsReduction(fps);
  }

  public void disableFpsReduction() {
    synchronized (this) {
      isRenderingPaused = false;
    }
    eglRenderer.disableFpsReduction();
  }

  public void pauseVideo() {
    synchronized (this) {
      isRenderingPaused = true;
    }
    eglRenderer.pauseVideo();
  }

  public void clearImage() {
    eglRenderer.clearImage();
  }

  /**
   * Reports (between init and release, unless paused) the first frame, then each change of size or rotation, after
   * which the view is laid out again on the main thread.
   */
  @Override
  public void onFrame(VideoFrame frame) {
    boolean first = false;
    boolean resized = false;
    RendererCommon.RendererEvents events;
    synchronized (this) {
      events = rendererEvents;
      if (initialized && !isRenderingPaused) {
        first = !isFirstFrameRendered;
        isFirstFrameRendered = true;
        resized = rotatedFrameWidth != frame.getRotatedWidth() || rotatedFrameHeight != frame.getRotatedHeight()
            || frameRotation != frame.getRotation();
        rotatedFrameWidth = frame.getRotatedWidth();
        rotatedFrameHeight = frame.getRotatedHeight();
        frameRotation = frame.getRotation();
      }
    }
    if (first && events != null) events.onFirstFrameRendered();
    if (resized) {
      if (events != null) {
        events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
      }
      post(() -> {
        updateSurfaceSize();
        requestLayout();
      });
    }
    eglRenderer.onFrame(frame);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    Point size;
    synchronized (this) {
      size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight);
    }
    setMeasuredDimension(size.x, size.y);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    eglRenderer.setLayoutAspectRatio((right - left) / (float) (bottom - top));
    updateSurfaceSize();
  }

  private void updateSurfaceSize() {
    synchronized (this) {
      // Fixes the surface at the whole rotated frame size, whereas WebRTC first crops that size to
      // the layout's aspect ratio and also requires the view to have been laid out.
      if (enableFixedSize && rotatedFrameWidth != 0 && rotatedFrameHeight != 0) {
        getHolder().setFixedSize(rotatedFrameWidth, rotatedFrameHeight);
      } else {
        getHolder().setSizeFromLayout();
      }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    eglRenderer.createEglSurface(holder.getSurface());
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Returns without waiting, unlike WebRTC, which blocks until the render thread has released
    // the EGL surface.
    eglRenderer.releaseEglSurface(() -> {});
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
}
