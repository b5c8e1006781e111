// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): creates the stand-in's peer connections, streams,
// sources and tracks. initialize() routes Logging to the injected Loggable; nothing native is loaded.
package org.webrtc;

import android.content.Context;
import java.util.List;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  private static final String TAG = "PeerConnectionFactory";

  public static class InitializationOptions {
    final String fieldTrials;
    final Loggable loggable;
    final Logging.Severity loggableSeverity;

    private InitializationOptions(Builder builder) {
      fieldTrials = builder.fieldTrials;
      loggable = builder.loggable;
      loggableSeverity = builder.loggableSeverity;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      private String fieldTrials = "";
      private Loggable loggable;
      private Logging.Severity loggableSeverity;

      Builder() {}

      public Builder setFieldTrials(String fieldTrials) {
        this.fieldTrials = fieldTrials;
        return this;
      }

      /** There is no internal tracer here. */
      public Builder setEnableInternalTracer(boolean enableInternalTracer) {
        return this;
      }

      public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
        this.loggable = loggable;
        this.loggableSeverity = severity;
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(this);
      }
    }
  }

  /** The codec factories and the audio device module are taken but not used: no media is coded here. */
  public static class Builder {
    private Builder() {}

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  private PeerConnectionFactory() {}

  public static Builder builder() {
    return new Builder();
  }

  /** Without a Loggable in the options, an injected one is removed. */
  public static void initialize(InitializationOptions options) {
    Logging.injectLoggable(options.loggable, options.loggableSeverity);
    Logging.d(TAG, "PeerConnectionFactory initialized, field trials: " + options.fieldTrials);
  }

  /**
   * The ICE servers are ignored here, while WebRTC configures the connection with them.
   */
  public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
    Logging.d(TAG, "Creating a peer connection");
    return new PeerConnection(observer);
  }

  public MediaStream createLocalMediaStream(String label) {
    return new MediaStream(label);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id, source);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    // The source is dropped, while in WebRTC the track carries that source's audio.
    return new AudioTrack(id);
  }

  /** Nothing native to free here. */
  public void dispose() {}
}
