// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a frame (buffer, rotation, timestamp) and the buffer kinds.
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
  /** Reference-counted pixels: whoever keeps a buffer past a call retains it, then releases it. */
  public interface Buffer {
    int getWidth();

    int getHeight();

    /** An I420 copy (or this buffer, retained); the caller releases it. */
    I420Buffer toI420();

    void retain();

    void release();

    Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
  }

  public interface I420Buffer extends Buffer {
    ByteBuffer getDataY();

    ByteBuffer getDataU();

    ByteBuffer getDataV();

    int getStrideY();

    int getStrideU();

    int getStrideV();
  }

  public interface TextureBuffer extends Buffer {
    enum Type { OES, RGB }
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;

  /** Takes over one reference of the buffer, given back by release(). */
  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    // Null buffers and rotations that are not multiples of 90 pass here; WebRTC throws
    // IllegalArgumentException.
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  public int getRotatedWidth() {
    return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
  }

  public int getRotatedHeight() {
    return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
  }

  public void retain() {
    buffer.retain();
  }

  public void release() {
    buffer.release();
  }
}
