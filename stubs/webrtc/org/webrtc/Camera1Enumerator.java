// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): lists the cameras of android.hardware.Camera
// (Robolectric: ShadowCamera.addCameraInfo) with their preview sizes and fps ranges.
package org.webrtc;

import android.hardware.Camera;
import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator implements CameraEnumerator {
  /**
   * captureToTexture is ignored here, while WebRTC's enumerator hands it to the capturer it
   * creates.
   */
  public Camera1Enumerator(boolean captureToTexture) {}

  /** "Camera <index>, Facing <front|back>, Orientation <degrees>" for each camera. */
  @Override
  public String[] getDeviceNames() {
    String[] names = new String[Camera.getNumberOfCameras()];
    for (int i = 0; i < names.length; i++) {
      Camera.CameraInfo info = cameraInfo(i);
      names[i] = "Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
          + ", Orientation " + info.orientation;
    }
    return names;
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return cameraInfo(cameraIndex(deviceName)).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return cameraInfo(cameraIndex(deviceName)).facing == Camera.CameraInfo.CAMERA_FACING_BACK;
  }

  /** Each preview size with the widest fps range; none if the camera can't be opened. */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
    Camera camera = null;
    try {
      camera = Camera.open(cameraIndex(deviceName));
      Camera.Parameters parameters = camera.getParameters();
      List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
      // With no fps range listed this stub gives 0 to 30000, where WebRTC's leaves both at 0.
      int[] range = ranges == null || ranges.isEmpty() ? new int[] {0, 30000} : ranges.get(ranges.size() - 1);
      for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
        formats.add(new CameraEnumerationAndroid.CaptureFormat(size.width, size.height, range[0], range[1]));
      }
    } catch (RuntimeException e) {
      Logging.e("Camera1Enumerator", "getSupportedFormats() failed on " + deviceName + ": " + e);
    } finally {
      if (camera != null) camera.release();
    }
    return formats;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraCapturer(deviceName, eventsHandler, this);
  }

  private static int cameraIndex(String deviceName) {
    return Integer.parseInt(deviceName.substring("Camera ".length(), deviceName.indexOf(',')));
  }

  private static Camera.CameraInfo cameraInfo(int index) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(index, info);
    return info;
  }
}
