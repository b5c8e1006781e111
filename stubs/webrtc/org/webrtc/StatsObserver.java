// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): receives a peer connection's stats.
package org.webrtc;

public interface StatsObserver {
  void onComplete(StatsReport[] reports);
}
