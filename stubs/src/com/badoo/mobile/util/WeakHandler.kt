// Replacement written for this project for com.badoo.mobile.util.WeakHandler (android-weak-handler, not served): a thin wrapper over android.os.Handler.
package com.badoo.mobile.util

import android.os.Handler
import android.os.Looper

/**
 * Runs tasks on the thread of [looper].
 */
class WeakHandler(looper: Looper) {
    /**
     * Posted runnables are held strongly by this Handler's queue, while the library's WeakHandler
     * hands its Handler only weak wrappers.
     */
    private val handler = Handler(looper)

    /**
     * Queues [runnable] to run on the looper's thread; false when the looper is quitting.
     */
    fun post(runnable: Runnable): Boolean = handler.post(runnable)

    /** The looper whose thread runs the tasks. */
    val looper: Looper get() = handler.looper
}
