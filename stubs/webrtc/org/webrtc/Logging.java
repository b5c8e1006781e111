// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): its log, routed to the Loggable injected through PeerConnectionFactory.initialize.
package org.webrtc;

public class Logging {
  public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  private static volatile Loggable loggable;
  private static volatile Severity loggableSeverity;

  /** A null loggable removes the injected one. */
  static void injectLoggable(Loggable injected, Severity severity) {
    loggableSeverity = severity;
    loggable = injected;
  }

  /** Messages at the injected severity or above reach the Loggable; without one they are dropped. */
  public static void log(Severity severity, String tag, String message) {
    Loggable target = loggable;
    if (target != null && severity != Severity.LS_NONE && severity.ordinal() >= loggableSeverity.ordinal()) {
      target.onLogMessage(message, severity, tag);
    }
  }

  public static void d(String tag, String message) {
    log(Severity.LS_INFO, tag, message);
  }

  public static void e(String tag, String message) {
    log(Severity.LS_ERROR, tag, message);
  }
}
