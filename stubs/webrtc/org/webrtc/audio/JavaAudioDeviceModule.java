// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): the audio device module; no audio device is opened,
// the microphone and speaker mutes are only held.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  private volatile boolean speakerMute;
  private volatile boolean microphoneMute;

  private JavaAudioDeviceModule() {}

  public static Builder builder(Context context) {
    // The context is ignored, unlike WebRTC's builder, which keeps it.
    return new Builder();
  }

  public static class Builder {
    private Builder() {}

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }

  @Override
  public void release() {}

  @Override
  public void setSpeakerMute(boolean mute) {
    speakerMute = mute;
  }

  @Override
  public void setMicrophoneMute(boolean mute) {
    microphoneMute = mute;
  }
}
