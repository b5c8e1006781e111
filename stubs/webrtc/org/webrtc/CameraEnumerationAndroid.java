// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a camera's capture formats (frame rates in fps x 1000).
package org.webrtc;

public class CameraEnumerationAndroid {
  public static class CaptureFormat {
    public static class FramerateRange {
      public int min;
      public int max;

      public FramerateRange(int min, int max) {
        this.min = min;
        this.max = max;
      }
    }

    public final int width;
    public final int height;
    public final FramerateRange framerate;

    public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
      this.width = width;
      this.height = height;
      this.framerate = new FramerateRange(minFramerate, maxFramerate);
    }
  }
}
