// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): NV21 pixels in a byte array, converted to I420 in Java.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class NV21Buffer implements VideoFrame.Buffer {
  private final byte[] data;
  private final int width;
  private final int height;
  private final Runnable releaseCallback;
  private final AtomicInteger refCount = new AtomicInteger(1);

  public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
    this.data = data;
    this.width = width;
    this.height = height;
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
    return (VideoFrame.I420Buffer) cropAndScale(0, 0, width, height, width, height);
  }

  @Override
  public void retain() {
    refCount.incrementAndGet();
  }

  @Override
  public void release() {
    if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
  }

  /** The Y plane, then V/U pairs at half resolution, split into I420 planes before cropping and scaling. */
  @Override
  public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
    i420.getDataY().put(data, 0, width * height);
    ByteBuffer u = i420.getDataU();
    ByteBuffer v = i420.getDataV();
    int chromaWidth = (width + 1) / 2;
    for (int row = 0; row < (height + 1) / 2; row++) {
      for (int col = 0; col < chromaWidth; col++) {
        int at = width * height + (row * chromaWidth + col) * 2;
        v.put(row * chromaWidth + col, data[at]);
        u.put(row * chromaWidth + col, data[at + 1]);
      }
    }
    if (cropX == 0 && cropY == 0 && cropWidth == width && cropHeight == height && scaleWidth == width && scaleHeight == height) {
      return i420;
    }
    VideoFrame.Buffer out = i420.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    i420.release();
    return out;
  }
}
