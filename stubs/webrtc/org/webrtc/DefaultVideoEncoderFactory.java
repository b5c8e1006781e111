// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): the default video encoder factory (nothing is encoded here).
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
