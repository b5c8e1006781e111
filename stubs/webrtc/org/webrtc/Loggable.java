// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): receives WebRTC's log messages.
package org.webrtc;

public interface Loggable {
  void onLogMessage(String message, Logging.Severity severity, String tag);
}
