/*
 * Returns a WeakHandler on the main looper, so work posted to it runs on the UI thread.
 */
package com.privator.core_av

import android.os.Looper
import com.badoo.mobile.util.WeakHandler

class MainThreadInitializer : () -> WeakHandler {
    override fun invoke(): WeakHandler {
        return WeakHandler(Looper.getMainLooper())
    }
}
