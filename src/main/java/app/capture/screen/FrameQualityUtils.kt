package app.capture.screen

import com.privator.core_av.capturer.video.provider.FrameQuality

/**
 * Helpers for the frame quality of a screen capture
 */
internal object FrameQualityUtils {

    /**
     * The quality turned a quarter (width and height swapped) when [turned] says so, as after the
     * display turned between portrait and landscape.
     */
    fun adjustQuality(quality: FrameQuality, turned: (FrameQuality) -> Boolean): FrameQuality =
        if (turned(quality)) quality.copy(width = quality.height, height = quality.width) else quality
}
