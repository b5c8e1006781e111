package app.capture.screen

/**
 * Source of the screen capture permission result used by [ScreenCaptureFrameProvider].
 */
interface FrameSource {

    /**
     * Registers a callback invoked when the capture quality has to be adjusted.
     */
    fun addQualityListener(callback: (Int) -> Unit)

    /**
     * Suspends until the capture request completes and returns its result, or null if there is none.
     */
    suspend fun awaitCaptureResult(): ProjectionFrameSource.CaptureResult?

    /** Releases every resource owned by the source. */
    fun dispose()
}
