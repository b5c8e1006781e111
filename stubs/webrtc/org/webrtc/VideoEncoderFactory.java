// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a video encoder factory (nothing is encoded here).
package org.webrtc;

/**
 * Declares no methods, unlike WebRTC's createEncoder.
 */
public interface VideoEncoderFactory {}
