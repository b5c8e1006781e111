// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): the frame source of the stand-in's camera and
// screen capturers and remote video: black I420 frames of the asked size, at the asked rate, given to
// a sink on the capturer's handler thread (or on the clock thread without a handler).
package org.webrtc;

import android.os.Handler;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class FrameTicker {
  private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "FrameTicker");
    thread.setDaemon(true);
    return thread;
  });

  private final Handler handler;
  private final VideoSink sink;
  private ScheduledFuture<?> task;
  private JavaI420Buffer buffer;

  FrameTicker(Handler handler, VideoSink sink) {
    this.handler = handler;
    this.sink = sink;
  }

  /** Starts, or goes on at the new size and rate. */
  synchronized void start(int width, int height, int fps) {
    stop();
    if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
      if (buffer != null) buffer.release();
      buffer = JavaI420Buffer.black(width, height);
    }
    JavaI420Buffer frameBuffer = buffer;
    Runnable tick = () -> {
      synchronized (this) {
        if (task == null || buffer != frameBuffer) return;
      }
      frameBuffer.retain();
      VideoFrame frame = new VideoFrame(frameBuffer, 0, System.nanoTime());
      sink.onFrame(frame);
      frame.release();
    };
    task = CLOCK.scheduleAtFixedRate(() -> {
      if (handler == null) tick.run(); else handler.post(tick);
    }, 0, 1_000_000L / Math.max(fps, 1), TimeUnit.MICROSECONDS);
  }

  synchronized void stop() {
    if (task != null) task.cancel(false);
    task = null;
  }
}
