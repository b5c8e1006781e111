// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): renderer events, scaling types, drawers and the layout measure.
package org.webrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {
  public interface RendererEvents {
    void onFirstFrameRendered();

    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  /** There is no GL here: a drawer draws nothing. */
  public interface GlDrawer {}

  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

  /** Sizes a view for a frame: FIT keeps the frame's shape inside the space, FILL and BALANCED take the whole space. */
  public static class VideoLayoutMeasure {
    private ScalingType scalingTypeMatchOrientation = ScalingType.SCALE_ASPECT_FIT;
    private ScalingType scalingTypeMismatchOrientation = ScalingType.SCALE_ASPECT_FIT;

    public void setScalingType(ScalingType scalingType) {
      setScalingType(scalingType, scalingType);
    }

    /** One type for a frame as wide (or as tall) as the space, one for a frame turned the other way. */
    public void setScalingType(ScalingType scalingTypeMatchOrientation, ScalingType scalingTypeMismatchOrientation) {
      this.scalingTypeMatchOrientation = scalingTypeMatchOrientation;
      this.scalingTypeMismatchOrientation = scalingTypeMismatchOrientation;
    }

    /** An EXACTLY spec is kept as it is; before the first frame the view takes the whole space. */
    public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
      int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
      int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
      Point size = new Point(maxWidth, maxHeight);
      ScalingType scalingType = (frameWidth > frameHeight) == (maxWidth > maxHeight)
          ? scalingTypeMatchOrientation : scalingTypeMismatchOrientation;
      // BALANCED gets the whole space, as FILL does, while WebRTC keeps at least 56.25% of the
      // frame visible.
      if (scalingType == ScalingType.SCALE_ASPECT_FIT && frameWidth > 0 && frameHeight > 0) {
        size.x = (int) Math.min(maxWidth, (long) maxHeight * frameWidth / frameHeight);
        size.y = (int) Math.min(maxHeight, (long) maxWidth * frameHeight / frameWidth);
      }
      if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) size.x = maxWidth;
      if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) size.y = maxHeight;
      return size;
    }
  }
}
