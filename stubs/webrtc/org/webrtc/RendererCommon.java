// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): renderer events, scaling types, drawers and the layout measure.
package org.webrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {
  public interface RendererEvents {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  public interface GlDrawer {
    void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY,
        int viewportWidth, int viewportHeight);

    void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY,
        int viewportWidth, int viewportHeight);

    void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY,
        int viewportWidth, int viewportHeight);

    void release();
  }

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

  /** Sizes a view for a frame: the share of the frame that must stay visible follows the scaling type. */
  public static class VideoLayoutMeasure {
    private float visibleFractionMatchOrientation = 1f;
    private float visibleFractionMismatchOrientation = 1f;

    public void setScalingType(ScalingType scalingType) {
      setScalingType(scalingType, scalingType);
    }

    public void setScalingType(ScalingType scalingTypeMatchOrientation, ScalingType scalingTypeMismatchOrientation) {
      visibleFractionMatchOrientation = visibleFraction(scalingTypeMatchOrientation);
      visibleFractionMismatchOrientation = visibleFraction(scalingTypeMismatchOrientation);
    }

    public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
      int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
      int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
      if (frameWidth == 0 || frameHeight == 0 || maxWidth == 0 || maxHeight == 0) return new Point(maxWidth, maxHeight);
      float frameAspect = frameWidth / (float) frameHeight;
      float fraction = (frameAspect > 1f) == (maxWidth / (float) maxHeight > 1f)
          ? visibleFractionMatchOrientation : visibleFractionMismatchOrientation;
      Point size = fraction == 0f ? new Point(maxWidth, maxHeight)
          : new Point(Math.min(maxWidth, Math.round(maxHeight / fraction * frameAspect)),
              Math.min(maxHeight, Math.round(maxWidth / fraction / frameAspect)));
      if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) size.x = maxWidth;
      if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) size.y = maxHeight;
      return size;
    }

    private static float visibleFraction(ScalingType scalingType) {
      switch (scalingType) {
        case SCALE_ASPECT_FILL:
          return 0f;
        case SCALE_ASPECT_BALANCED:
          return 0.5625f;
        default:
          return 1f;
      }
    }
  }
}
