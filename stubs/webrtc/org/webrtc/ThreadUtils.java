// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): thread checks and waits.
package org.webrtc;

import android.os.Looper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
  public static void checkIsOnMainThread() {
    if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
      throw new IllegalStateException("Expected the main thread, ran on " + Thread.currentThread().getName());
    }
  }

  /** Waits up to timeoutMs even when interrupted (the interrupt is kept); true if the latch reached zero. */
  public static boolean awaitUninterruptibly(CountDownLatch latch, long timeoutMs) {
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
    boolean interrupted = false;
    boolean done = false;
    while (true) {
      try {
        done = latch.await(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        break;
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) Thread.currentThread().interrupt();
    return done;
  }
}
