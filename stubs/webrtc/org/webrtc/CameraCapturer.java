// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): the capturer of a camera its enumerator lists. No
// camera is opened: while started it feeds black frames of the asked size and rate (FrameTicker).
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import java.util.Arrays;

class CameraCapturer implements CameraVideoCapturer {
  private final CameraEnumerator enumerator;
  private final CameraEventsHandler eventsHandler;
  private String cameraName;
  private Handler handler;
  private CapturerObserver capturerObserver;
  private FrameTicker ticker;
  private boolean running;

  CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumerator enumerator) {
    this.cameraName = cameraName;
    this.eventsHandler = eventsHandler;
    this.enumerator = enumerator;
  }

  @Override
  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
      CapturerObserver capturerObserver) {
    this.handler = surfaceTextureHelper.getHandler();
    this.capturerObserver = capturerObserver;
    ticker = new FrameTicker(handler, capturerObserver::onFrameCaptured);
  }

  /** A camera its enumerator no longer lists fails: onCapturerStarted(false) and onCameraError. */
  @Override
  public synchronized void startCapture(int width, int height, int framerate) {
    if (!Arrays.asList(enumerator.getDeviceNames()).contains(cameraName)) {
      capturerObserver.onCapturerStarted(false);
      if (eventsHandler != null) eventsHandler.onCameraError("Camera " + cameraName + " not found");
      return;
    }
    if (eventsHandler != null) eventsHandler.onCameraOpening(cameraName);
    running = true;
    ticker.start(width, height, framerate);
    // Unlike WebRTC's capturer, this one never reports onFirstFrameAvailable to the events
    // handler.
    capturerObserver.onCapturerStarted(true);
  }

  @Override
  public synchronized void stopCapture() {
    if (!running) return;
    running = false;
    ticker.stop();
    capturerObserver.onCapturerStopped();
    if (eventsHandler != null) eventsHandler.onCameraClosed();
  }

  /** Applies while capturing; otherwise the next startCapture gives the format. */
  @Override
  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
    // WebRTC's capturer runs stopCapture and then startCapture, with their callbacks, even when it
    // is stopped; here only a running ticker is retimed.
    if (running) ticker.start(width, height, framerate);
  }

  @Override
  public void dispose() {
    stopCapture();
  }

  @Override
  public boolean isScreencast() {
    return false;
  }

  /** Switches to the next camera the enumerator lists. */
  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler) {
    String[] names = enumerator.getDeviceNames();
    int index = Arrays.asList(names).indexOf(cameraName);
    switchCamera(switchEventsHandler, names.length < 2 ? null : names[(index + 1) % names.length]);
  }

  /** Answers the handler on the capture thread: done (with the new camera's facing) or an error. */
  @Override
  public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
    Runnable doSwitch = () -> {
      String error;
      synchronized (CameraCapturer.this) {
        error = cameraName == null ? "No camera to switch to."
            : !Arrays.asList(enumerator.getDeviceNames()).contains(cameraName) ? "Unknown camera " + cameraName
            : !running ? "Camera is not running." : null;
        if (error == null) this.cameraName = cameraName;
      }
      if (switchEventsHandler == null) return;
      if (error != null) switchEventsHandler.onCameraSwitchError(error);
      else switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
    };
    if (handler != null) handler.post(doSwitch); else doSwitch.run();
  }
}
