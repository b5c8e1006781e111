// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): lists cameras and makes their capturers.
package org.webrtc;

import java.util.List;

public interface CameraEnumerator {
  String[] getDeviceNames();

  boolean isFrontFacing(String deviceName);

  boolean isBackFacing(String deviceName);

  List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

  CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
