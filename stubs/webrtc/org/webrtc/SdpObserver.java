// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): the answer to creating or setting a session description.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
