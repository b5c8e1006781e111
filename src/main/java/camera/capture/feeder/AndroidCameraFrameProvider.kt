/*
 * Wraps a WebRTC camera capturer. At creation it picks the Camera2 enumerator when the device
 * supports it, else Camera1, and sorts cameras into front and back feeder lists with their
 * formats. It then opens the first feeder on the side of the current feeder, or on the other side
 * if that side has none. Switching goes through the capturer's switchCamera with a callback that,
 * on success, records the new feeder, notifies the listener through the main executor and
 * reapplies the capture format. Camera errors, freezes and disconnects reach fail or stop only
 * while eventsHandler is set, and onDispose clears it before the base disposal.
 */
package camera.capture.feeder

import androidx.appcompat.app.AppCompatActivity
import app.capture.provider.CapturerFrameProvider
import app.webrtc.util.executeOnMain
import app.webrtc.util.supportedDeviceNames
import app.webrtc.util.toFrameQuality
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.CapturerException
import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameQuality
import com.privator.core_av.capturer.video.provider.camera.CameraFeederChangeListener
import com.privator.core_av.capturer.video.provider.camera.CameraFrameProvider
import com.privator.core_av.capturer.video.provider.camera.CameraVideoFeeder
import com.privator.core_av.capturer.video.provider.fail
import com.privator.core_av.capturer.video.provider.stop
import com.privator.core_av.utils.logging.CoreLogger
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer

/**
 * Android implementation of camera frame provider
 *
 */
public class AndroidCameraFrameProvider(context: AppCompatActivity, capturer: CameraVideoCapturer? = null) :
    CapturerFrameProvider<CameraVideoCapturer>(context, capturer), CameraFrameProvider {

    /**
     * Both lists are only appended to, by populateFeeders; a device reporting both facings is
     * added to each.
     */
    override val frontCameraFeeders: MutableList<CameraVideoFeeder> = mutableListOf()
    override val backCameraFeeders: MutableList<CameraVideoFeeder> = mutableListOf()

    /**
     * Placeholder until createCapturer runs: only its front facing matters, because
     * selectFallbackFeeder replaces it with a real enumerated feeder.
     */
    override var currentCameraFeeder: CameraVideoFeeder = CameraVideoFeeder.FRONT_CAMERA("0", listOf(defaultFrameQuality()))

    private val coreAV get() = PrivatorCoreAV.instance as PrivatorCoreAV

    override fun onDispose() {
        // Cleared before the base disposal so that events the capturer delivers while it shuts
        // down become no-ops.
        eventsHandler = null
        super<CapturerFrameProvider>.onDispose()
    }

    // The capturer keeps the handler it was given, so the handler checks that it is still set.
    private val eventsHandled get() = eventsHandler != null

    /**
     * This object is handed to enumerator.createCapturer, so setting the property to null does not
     * detach it; the eventsHandled check does.
     */
    var eventsHandler: CameraVideoCapturer.CameraEventsHandler? = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraError(errorDescription: String?) {
            // A null description still fails the provider, with a fixed fallback message.
            if (eventsHandled) fail(FrameProvider.Exception(errorDescription ?: "Camera failure."))
        }

        override fun onCameraFreezed(errorDescription: String?) {
            if (eventsHandled) fail(FrameProvider.Exception(errorDescription ?: "Camera freeze."))
        }

        override fun onCameraDisconnected() {
            // A disconnect ends capture through stop rather than being reported as a failure.
            if (eventsHandled) stop()
        }

        override fun onCameraOpening(cameraName: String?) = Unit
        override fun onFirstFrameAvailable() = Unit
        override fun onCameraClosed() = Unit
    }

    override fun getNearestCaptureQualitySupported(desiredFrameQuality: FrameQuality): FrameQuality {
        if(capturer == null) throw CapturerException("Capturer not yet started!")
        // Exact width and height match wins, then a larger same-aspect-ratio format, else
        // 640x480@30 regardless of what the device lists.
        val nearestQuality = findExactFormat(desiredFrameQuality) ?: findLargerFormat(desiredFrameQuality) ?: defaultFrameQuality()
        // Example: desired 1280x720@60 with a listed 1280x720@30 gives 1280x720@30; a negative fps
        // becomes 0.
        val safeFPS = desiredFrameQuality.fps.coerceIn(0, nearestQuality.fps)
        return FrameQuality(nearestQuality.width, nearestQuality.height, safeFPS)
    }

    override fun setVideoFeeder(feederCamera: CameraVideoFeeder, cameraFeederChangeListener: CameraFeederChangeListener?): CameraFrameProvider = apply {
        // No switch and no listener call when the feeder is already current, or when no capturer
        // exists yet.
        if (currentCameraFeeder == feederCamera) return@apply
        capturer?.switchCamera(CameraSwitchCallback(this, cameraFeederChangeListener, feederCamera), feederCamera.device)
    }

    /**
     * Takes the first feeder on the opposite side; if that list is empty nothing happens and the
     * listener is never called.
     */
    override fun switchVideoFeeder(cameraFeederChangeListener: CameraFeederChangeListener?): CameraFrameProvider = apply {
        (if (currentCameraFeeder is CameraVideoFeeder.FRONT_CAMERA) backCameraFeeders.firstOrNull() else frontCameraFeeders.firstOrNull())
            ?.let { setVideoFeeder(it, cameraFeederChangeListener) }
    }

    override fun createCapturer(context: AppCompatActivity): CameraVideoCapturer? {
        val enumerator =
            if (Camera2Enumerator.isSupported(context.applicationContext)) Camera2Enumerator(context.applicationContext)
            else Camera1Enumerator(false)
        return createCapturer(enumerator)
    }

    private fun createCapturer(enumerator: CameraEnumerator): CameraVideoCapturer? {
        populateFeeders(enumerator)
        // A null result means no camera was enumerated, so no capturer is created.
        val feeder = selectFallbackFeeder(currentCameraFeeder) ?: return null
        currentCameraFeeder = feeder
        return enumerator.createCapturer(currentCameraFeeder.device, eventsHandler)
    }

    private fun selectFallbackFeeder(desired: CameraVideoFeeder): CameraVideoFeeder? {
        if (frontCameraFeeders.isEmpty() && backCameraFeeders.isEmpty()) return null
        // first() cannot throw here, because the check above guarantees the other list is
        // non-empty when the preferred one is empty.
        return if (desired is CameraVideoFeeder.FRONT_CAMERA) frontCameraFeeders.firstOrNull()
            ?: backCameraFeeders.first() else backCameraFeeders.firstOrNull()
            ?: frontCameraFeeders.first()
    }

    private fun findExactFormat(desired: FrameQuality) = currentCameraFeeder.supportedFormats
        .find { it.width == desired.width && it.height == desired.height }

    /**
     * Only one dimension must reach the desired size, ratios are compared as exact floats, and the
     * first match in list order wins. Example: desired 1280x720 matches 1920x1080 but not 640x480.
     */
    private fun findLargerFormat(desired: FrameQuality) = currentCameraFeeder.supportedFormats
        .find { (it.width >= desired.width || it.height >= desired.height) && it.width.toFloat() / it.height == desired.width.toFloat() / desired.height }

    private fun defaultFrameQuality() = FrameQuality(640, 480, 30)

    /**
     * Uses the provider's frameQuality rather than the feeder's formats; the info log omits the
     * values that the debug log includes.
     */
    private fun applyCaptureFormat() {
        coreAV.logger?.info(CoreLogger.CAPTURER, message = "New capturing format")
        coreAV.logger?.debug(CoreLogger.CAPTURER, message = "New capturing format $frameQuality")
        capturer?.changeCaptureFormat(frameQuality.width, frameQuality.height, frameQuality.fps)
    }

    private fun populateFeeders(enumerator: CameraEnumerator) = enumerator.supportedDeviceNames(activity).forEach {
        // A device whose formats throw when read is skipped entirely and joins neither list.
        runCatching { enumerator.getSupportedFormats(it).map { f -> f.toFrameQuality() } }.getOrNull()?.apply {
            if (enumerator.isFrontFacing(it)) frontCameraFeeders.add(CameraVideoFeeder.FRONT_CAMERA(it, this))
            if (enumerator.isBackFacing(it)) backCameraFeeders.add(CameraVideoFeeder.BACK_CAMERA(it, this))
        }
    }

    private class CameraSwitchCallback(
        private val provider: AndroidCameraFrameProvider,
        private val listener: CameraFeederChangeListener?,
        private val feeder: CameraVideoFeeder
    ) : CameraVideoCapturer.CameraSwitchHandler {
        override fun onCameraSwitchDone(isFrontCamera: Boolean) {
            // Set before applyCaptureFormat so later quality lookups read the new feeder's
            // formats.
            provider.currentCameraFeeder = feeder
            executeOnMain(provider.coreAV.executor) { listener?.onFeederChanged(feeder, true) }
            provider.applyCaptureFormat()
        }

        override fun onCameraSwitchError(error: String?) {
            // On failure currentCameraFeeder stays unchanged, and the listener gets false with the
            // feeder that was requested.
            executeOnMain(provider.coreAV.executor) { listener?.onFeederChanged(feeder, false) }
        }
    }
}
