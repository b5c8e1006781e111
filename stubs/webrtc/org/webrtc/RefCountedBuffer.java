// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): what the stand-in's buffers share, their size and a
// reference count that runs the release callback (if any) when it reaches zero.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

abstract class RefCountedBuffer implements VideoFrame.Buffer {
  private final int width;
  private final int height;
  private final Runnable releaseCallback;
  private final AtomicInteger refCount = new AtomicInteger(1);

  RefCountedBuffer(int width, int height, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.releaseCallback = releaseCallback;
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  @Override
  public void retain() {
    refCount.incrementAndGet();
  }

  @Override
  public void release() {
    // Releasing past zero goes unchecked; WebRTC throws IllegalStateException.
    if (refCount.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
  }
}
