// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a change of the selected ICE candidate pair (never fired here).
package org.webrtc;

public final class CandidatePairChangeEvent {
  CandidatePairChangeEvent() {}
}
