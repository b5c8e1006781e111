// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): the capture thread (a HandlerThread) and its SurfaceTexture.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
  private final Handler handler;
  private SurfaceTexture surfaceTexture;

  private SurfaceTextureHelper(Handler handler) {
    this.handler = handler;
  }

  /** Starts a thread named threadName; there is no EGL context to share here. */
  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    HandlerThread thread = new HandlerThread(threadName);
    thread.start();
    return new SurfaceTextureHelper(new Handler(thread.getLooper()));
  }

  public synchronized SurfaceTexture getSurfaceTexture() {
    // Made lazily on texture name 0; WebRTC creates a GL texture up front.
    if (surfaceTexture == null) surfaceTexture = new SurfaceTexture(0);
    return surfaceTexture;
  }

  public Handler getHandler() {
    return handler;
  }

  /** Ends the thread once its queued work is done. */
  public synchronized void dispose() {
    if (surfaceTexture != null) surfaceTexture.release();
    handler.getLooper().quitSafely();
  }
}
