// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): key/value constraints (OfferToReceiveAudio/Video shape the offer).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public String getValue() {
      return value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();
  public final List<KeyValuePair> optional = new ArrayList<>();
}
