// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a GL texture's frame; without GL its pixels can't be read, so its I420 copy is black.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;
import java.util.concurrent.atomic.AtomicInteger;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
  private final int width;
  private final int height;
  private final Type type;
  private final int id;
  private final Matrix transformMatrix;
  private final Handler toI420Handler;
  private final YuvConverter yuvConverter;
  private final Runnable releaseCallback;
  private final AtomicInteger refCount = new AtomicInteger(1);

  public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix, Handler toI420Handler,
      YuvConverter yuvConverter, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.type = type;
    this.id = id;
    this.transformMatrix = transformMatrix;
    this.toI420Handler = toI420Handler;
    this.yuvConverter = yuvConverter;
    this.releaseCallback = releaseCallback;
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public VideoFrame.I420Buffer toI420() {
    return (yuvConverter != null ? yuvConverter : new YuvConverter()).convert(this);
  }

  @Override
  public void retain() {
    refCount.incrementAndGet();
  }

  @Override
  public void release() {
    if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
  }

  /** The same texture at the scaled size; it holds a reference to this buffer until released. */
  @Override
  public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    retain();
    return new TextureBufferImpl(scaleWidth, scaleHeight, type, id, transformMatrix, toI420Handler, yuvConverter, this::release);
  }
}
