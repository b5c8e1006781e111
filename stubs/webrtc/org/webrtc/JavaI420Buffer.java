// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): I420 pixels in direct byte buffers, cropped and scaled in Java.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class JavaI420Buffer extends RefCountedBuffer implements VideoFrame.I420Buffer {
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final int strideY;
  private final int strideU;
  private final int strideV;

  private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
      ByteBuffer dataV, int strideV) {
    super(width, height, null);
    this.dataY = dataY;
    this.dataU = dataU;
    this.dataV = dataV;
    this.strideY = strideY;
    this.strideU = strideU;
    this.strideV = strideV;
  }

  public static JavaI420Buffer allocate(int width, int height) {
    int chromaWidth = (width + 1) / 2;
    int chromaSize = chromaWidth * ((height + 1) / 2);
    // Three separate direct buffers left to the garbage collector; WebRTC allocates one native
    // block for all three planes and frees it on the last release.
    return new JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height), width,
        ByteBuffer.allocateDirect(chromaSize), chromaWidth, ByteBuffer.allocateDirect(chromaSize), chromaWidth);
  }

  /** A black frame (Y 16, U and V 128): what the stand-in's capturers and remote tracks deliver. */
  static JavaI420Buffer black(int width, int height) {
    JavaI420Buffer buffer = allocate(width, height);
    fill(buffer.dataY, 16);
    fill(buffer.dataU, 128);
    fill(buffer.dataV, 128);
    return buffer;
  }

  private static void fill(ByteBuffer plane, int value) {
    byte[] bytes = new byte[plane.capacity()];
    Arrays.fill(bytes, (byte) value);
    plane.duplicate().put(bytes);
  }

  @Override
  public ByteBuffer getDataY() {
    return dataY.slice();
  }

  @Override
  public ByteBuffer getDataU() {
    return dataU.slice();
  }

  @Override
  public ByteBuffer getDataV() {
    return dataV.slice();
  }

  @Override
  public int getStrideY() {
    return strideY;
  }

  @Override
  public int getStrideU() {
    return strideU;
  }

  @Override
  public int getStrideV() {
    return strideV;
  }

  @Override
  public VideoFrame.I420Buffer toI420() {
    retain();
    return this;
  }

  @Override
  public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
    return cropAndScaleI420(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
  }

  /** A new buffer of the cropped region scaled to scaleWidth x scaleHeight (nearest pixel). */
  public static VideoFrame.Buffer cropAndScaleI420(VideoFrame.I420Buffer buffer, int cropX, int cropY, int cropWidth,
      int cropHeight, int scaleWidth, int scaleHeight) {
    // Always copies with nearest-pixel sampling; WebRTC wraps the cropped planes without copying
    // when the size is unchanged and otherwise scales natively through libyuv.
    JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
    scalePlane(buffer.getDataY(), buffer.getStrideY(), cropX, cropY, cropWidth, cropHeight, out.dataY, out.strideY,
        scaleWidth, scaleHeight);
    int chromaWidth = (scaleWidth + 1) / 2;
    int chromaHeight = (scaleHeight + 1) / 2;
    scalePlane(buffer.getDataU(), buffer.getStrideU(), cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2,
        out.dataU, out.strideU, chromaWidth, chromaHeight);
    scalePlane(buffer.getDataV(), buffer.getStrideV(), cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2,
        out.dataV, out.strideV, chromaWidth, chromaHeight);
    return out;
  }

  private static void scalePlane(ByteBuffer src, int srcStride, int x0, int y0, int width, int height, ByteBuffer dst,
      int dstStride, int dstWidth, int dstHeight) {
    for (int y = 0; y < dstHeight; y++) {
      int srcRow = (y0 + y * height / dstHeight) * srcStride + x0;
      for (int x = 0; x < dstWidth; x++) dst.put(y * dstStride + x, src.get(srcRow + x * width / dstWidth));
    }
  }
}
