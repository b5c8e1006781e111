package app.capture.screen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.privator.core_av.capturer.video.provider.FrameQuality
import kotlinx.coroutines.CompletableDeferred

/**
 * A headless fragment of the capturing activity that asks the user for the MediaProjection
 * consent and hands back the result intent, and tells of the display turning between portrait and
 * landscape.
 */
@RequiresApi(21)
class ProjectionFrameSource : Fragment(), FrameSource {

    /**
     * The consent given: [intent] is what the media projection is created from.
     */
    class CaptureResult(val intent: Intent)

    /**
     * Never reset, so every later call returns the first answer, including a refusal.
     */
    private var request: CompletableDeferred<CaptureResult?>? = null

    private var displayListener: DisplayManager.DisplayListener? = null

    /**
     * The callback gets the display's new rotation. A later callback replaces the earlier one.
     */
    override fun addQualityListener(callback: (Int) -> Unit) {
        val displayManager = requireContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
        // The rotation last seen. Each change is compared against it.
        var rotation = display.rotation
        // Only the latest callback stays registered.
        displayListener?.let { displayManager.unregisterDisplayListener(it) }
        displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayChanged(displayId: Int) {
                // Rotation values count quarter turns (0 to 3), so an odd difference is a quarter
                // turn. 0 to 1 turns; 0 to 2 does not; 3 to 0 gives -3 % 2 = -1, which still
                // counts as turned.
                val turned = (display.rotation - rotation) % 2 != 0
                rotation = display.rotation
                // Only a quarter turn changes the shape of the frames
                if (displayId == display.displayId && turned) callback(rotation)
            }

            override fun onDisplayAdded(displayId: Int) = Unit
            override fun onDisplayRemoved(displayId: Int) = Unit
        }.also { displayManager.registerDisplayListener(it, Handler(Looper.getMainLooper())) }
    }

    /**
     * Asks for the consent once; the result is null when the user refused it.
     */
    override suspend fun awaitCaptureResult(): CaptureResult? {
        val pending = request ?: CompletableDeferred<CaptureResult?>().also {
            request = it
            val manager = requireContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE)
        }
        return pending.await()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes go on to the fragment's default handling.
        if (requestCode != REQUEST_CODE) return super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK without data counts as refused, the same as a cancel.
        request?.complete(if (resultCode == Activity.RESULT_OK && data != null) CaptureResult(data) else null)
    }

    /** A pending request ends as refused, and the fragment leaves the activity */
    override fun dispose() {
        displayListener?.let { (context?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.unregisterDisplayListener(it) }
        displayListener = null
        // Completing an already completed request changes nothing, so an answer given before
        // dispose stands.
        request?.complete(null)
        // State loss is allowed so the removal also goes through after the activity has saved its
        // state.
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    companion object {

        private const val REQUEST_CODE = 0x5C

        /**
         * Adds a source to the activity under the tag; call it on the main thread.
         */
        fun createFrameSource(context: AppCompatActivity, tag: String): FrameSource = ProjectionFrameSource().also {
            // commitNow attaches the fragment before this returns, so requireContext in the other
            // methods works right after creation.
            context.supportFragmentManager.beginTransaction().add(it, tag).commitNowAllowingStateLoss()
        }

        /**
         * The quality of a capture of the display: its shape, at a size of multiples of 16 near
         * 720x1280.
         */
        fun frameQualityFor(context: Context): FrameQuality {
            val metrics = context.resources.displayMetrics
            val resolution = ResolutionMatcher().findBestResolution(metrics.widthPixels, metrics.heightPixels)
            return FrameQuality(resolution.width, resolution.height)
        }
    }
}
