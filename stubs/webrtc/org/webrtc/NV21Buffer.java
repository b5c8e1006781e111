// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): NV21 pixels in a byte array, converted to I420 in Java.
package org.webrtc;

import java.nio.ByteBuffer;

public class NV21Buffer extends RefCountedBuffer {
  private final byte[] data;

  public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
    super(width, height, releaseCallback);
    this.data = data;
  }

  @Override
  public VideoFrame.I420Buffer toI420() {
    return (VideoFrame.I420Buffer) cropAndScale(0, 0, getWidth(), getHeight(), getWidth(), getHeight());
  }

  /** The Y plane, then V/U pairs at half resolution, split into I420 planes before cropping and scaling. */
  @Override
  public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    int width = getWidth();
    int height = getHeight();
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
