// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): an EGL base whose context only identifies it (there is no GL here).
package org.webrtc;

public interface EglBase {
  /** EGL_RED_SIZE 8, EGL_GREEN_SIZE 8, EGL_BLUE_SIZE 8, EGL_RENDERABLE_TYPE ES2, EGL_NONE. */
  int[] CONFIG_PLAIN = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3040, 4, 0x3038};

  interface Context {
    long getNativeEglContext();
  }

  static EglBase create() {
    return create(null, CONFIG_PLAIN);
  }

  static EglBase create(Context sharedContext, int[] configAttributes) {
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
