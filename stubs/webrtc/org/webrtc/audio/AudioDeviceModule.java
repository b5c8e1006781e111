// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): the audio device module.
package org.webrtc.audio;

public interface AudioDeviceModule {
  void release();

  void setSpeakerMute(boolean mute);

  void setMicrophoneMute(boolean mute);
}
