/*
 * Starts a new HandlerThread named coreThread on each call and returns a WeakHandler on its
 * looper.
 */
package com.privator.core_av

import android.os.HandlerThread
import com.badoo.mobile.util.WeakHandler

class CoreThreadInitializer : () -> WeakHandler {
    override fun invoke(): WeakHandler {
        val handlerThread = HandlerThread("coreThread")
        handlerThread.start()
        return WeakHandler(handlerThread.looper)
    }
}
