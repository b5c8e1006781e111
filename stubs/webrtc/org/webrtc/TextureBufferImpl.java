// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a GL texture's frame; without GL its pixels can't be read, so its I420 copy is black.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

public class TextureBufferImpl extends RefCountedBuffer implements VideoFrame.TextureBuffer {
  private final YuvConverter yuvConverter;

  /** The texture's type, id and matrix and the handler are not used: there is no GL to read them with. */
  public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler,
      YuvConverter yuvConverter, Runnable releaseCallback) {
    super(width, height, releaseCallback);
    this.yuvConverter = yuvConverter;
  }

  @Override
  public VideoFrame.I420Buffer toI420() {
    return (yuvConverter != null ? yuvConverter : new YuvConverter()).convert(this);
  }

  /** The same texture at the scaled size; it holds a reference to this buffer until released. */
  @Override
  public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    retain();
    // The crop rectangle is ignored, while WebRTC folds it into the texture matrix.
    return new TextureBufferImpl(scaleWidth, scaleHeight, null, 0, null, null, yuvConverter, this::release);
  }
}
