// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): lists the cameras of Android's CameraManager
// (Robolectric: ShadowCameraManager.addCamera) with their facing, output sizes and fps ranges.
package org.webrtc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import java.util.ArrayList;
import java.util.List;

public class Camera2Enumerator implements CameraEnumerator {
  final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  @Override
  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (CameraAccessException e) {
      return new String[0];
    }
  }

  @Override
  public boolean isFrontFacing(String deviceName) {
    return Integer.valueOf(CameraMetadata.LENS_FACING_FRONT).equals(get(deviceName, CameraCharacteristics.LENS_FACING));
  }

  @Override
  public boolean isBackFacing(String deviceName) {
    return Integer.valueOf(CameraMetadata.LENS_FACING_BACK).equals(get(deviceName, CameraCharacteristics.LENS_FACING));
  }

  /** Each SurfaceTexture output size with fps 0 up to the highest AE target fps (30 when none is listed). */
  @Override
  public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
    List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
    StreamConfigurationMap map = get(deviceName, CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    Range<Integer>[] ranges = get(deviceName, CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    int maxFps = 0;
    if (ranges != null) for (Range<Integer> range : ranges) maxFps = Math.max(maxFps, range.getUpper());
    maxFps = maxFps == 0 ? 30000 : maxFps < 1000 ? maxFps * 1000 : maxFps;
    android.util.Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
    if (sizes != null) {
      for (android.util.Size size : sizes) {
        formats.add(new CameraEnumerationAndroid.CaptureFormat(size.getWidth(), size.getHeight(), 0, maxFps));
      }
    }
    return formats;
  }

  @Override
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    // Returns this stub's CameraCapturer, which opens no camera and feeds black frames; WebRTC's
    // Camera2Enumerator returns a Camera2Capturer that opens the camera through camera2.
    return new CameraCapturer(deviceName, eventsHandler, this);
  }

  /** False when a camera is LEGACY (or the cameras can't be read). */
  public static boolean isSupported(Context context) {
    try {
      CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
      for (String id : manager.getCameraIdList()) {
        Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level != null && level == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false;
      }
      return true;
    } catch (CameraAccessException | RuntimeException e) {
      return false;
    }
  }

  private <T> T get(String deviceName, CameraCharacteristics.Key<T> key) {
    try {
      return cameraManager.getCameraCharacteristics(deviceName).get(key);
    } catch (CameraAccessException | RuntimeException e) {
      return null;
    }
  }
}
