/*
 * Defines the screen frame provider type, whose companion hands out a provider while keeping only
 * a weak reference to the last one built, so that provider can still be garbage collected.
 */
package com.privator.core_av.capturer.video.provider.screen

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import app.capture.screen.ScreenCaptureFrameProvider
import com.privator.core_av.capturer.video.provider.FrameProvider
import java.lang.ref.WeakReference

/**
 * Screen video frame provider
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
interface ScreenFrameProvider : FrameProvider {
    companion object {
        private var currentProvider: WeakReference<ScreenFrameProvider>? = null

        // Reuses the current provider while it is started, otherwise creates a new one
        internal operator fun get(context: AppCompatActivity): ScreenFrameProvider {
            val instance: ScreenFrameProvider? = currentProvider?.get()

            // A collected or never-built provider gives null here, and null never equals STARTED,
            // so a missing or stopped provider is replaced.
            if (instance?.state == FrameProvider.State.STARTED) return instance


            val newProvider = ScreenCaptureFrameProvider(context)
            currentProvider = WeakReference(newProvider)
            return newProvider
        }
    }
}
