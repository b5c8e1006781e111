// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a video decoder factory (nothing is decoded here).
package org.webrtc;

/**
 * Declares no methods, unlike WebRTC's createDecoder.
 */
public interface VideoDecoderFactory {}
