// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): converts texture frames to I420; without GL a texture's pixels can't be read, so the copy is black.
package org.webrtc;

public final class YuvConverter {
  public YuvConverter() {}

  public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
    return JavaI420Buffer.black(textureBuffer.getWidth(), textureBuffer.getHeight());
  }

  public void release() {}
}
