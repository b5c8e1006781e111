// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): the default video decoder factory (nothing is decoded here).
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
