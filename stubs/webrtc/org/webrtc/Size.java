// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a width and a height.
package org.webrtc;

public class Size {
  public int width;
  public int height;

  public Size(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
