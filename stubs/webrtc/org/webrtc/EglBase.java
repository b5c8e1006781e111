// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): an EGL base whose context only identifies it (there is no GL here).
package org.webrtc;

public interface EglBase {
  /** There is no EGL here: a config without attributes. */
  int[] CONFIG_PLAIN = {};

  interface Context {
    long getNativeEglContext();
  }

  static EglBase create() {
    // The native handle is always 0 here, while WebRTC returns a real EGL context.
    Context context = () -> 0L;
    return new EglBase() {
      @Override
      public Context getEglBaseContext() {
        return context;
      }

      @Override
      public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}
