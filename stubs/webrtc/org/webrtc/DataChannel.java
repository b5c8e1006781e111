// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a data channel (none is ever opened here).
package org.webrtc;

public class DataChannel {
  DataChannel() {}
}
