// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a GL drawer; there is no GL here, so it draws nothing.
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
  public GlRectDrawer() {}
}
