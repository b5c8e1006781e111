// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): byte buffers that natives would own are plain direct buffers here.
package org.webrtc;

import java.nio.ByteBuffer;

public class JniCommon {
  public static ByteBuffer nativeAllocateByteBuffer(int size) {
    return ByteBuffer.allocateDirect(size);
  }

  /** Nothing to free: the garbage collector owns the buffer. */
  public static void nativeFreeByteBuffer(ByteBuffer buffer) {}
}
