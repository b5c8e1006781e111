// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): byte buffers that natives would own are plain direct buffers here, so there is nothing to free.
package org.webrtc;

import java.nio.ByteBuffer;

public class JniCommon {
  public static void nativeFreeByteBuffer(ByteBuffer buffer) {}
}
