// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a GL drawer; there is no GL here, so it draws nothing.
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
  public GlRectDrawer() {}

  @Override
  public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY,
      int viewportWidth, int viewportHeight) {}

  @Override
  public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY,
      int viewportWidth, int viewportHeight) {}

  @Override
  public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight, int viewportX, int viewportY,
      int viewportWidth, int viewportHeight) {}

  @Override
  public void release() {}
}
