/*
 * Declares the application-window frame provider as a FrameProvider with no members of its own;
 * instances come from the companion's get, which needs API 21 or later.
 */
package com.privator.core_av.capturer.video.provider.application

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import app.capture.application.ApplicationCaptureFrameProvider
import com.privator.core_av.capturer.video.provider.FrameProvider

/**
 * Application video frame provider: the frames are the application's own window
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
interface ApplicationFrameProvider : FrameProvider {
    companion object {
        /**
         * Each call constructs a new ApplicationCaptureFrameProvider for the activity; being
         * internal, only library code can write ApplicationFrameProvider[activity].
         */
        internal operator fun get(context: AppCompatActivity): ApplicationFrameProvider = ApplicationCaptureFrameProvider(context)
    }
}
