package app.webrtc.util

import com.privator.core_av.PrivatorCoreAV
import java.util.concurrent.ThreadPoolExecutor

/**
 * Execute on main thread
 *
 * @param code Code to execute on main thread
 */
fun ThreadPoolExecutor.executeOnMain(code: () -> Unit) {
   // This throws NullPointerException before anything is posted if PrivatorCoreAV has no instance.
   // The receiving executor plays no part.
   val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
   // Posted straight to the main thread, so notifications keep the order they were sent in.
   coreAV.mainThread.post {
      code.invoke()
   }
}

/**
 * Execute on main thread, like [ThreadPoolExecutor.executeOnMain]: the code is posted straight to the main thread
 *
 * @param executor the executor that the caller names; it does not run the code
 * @param code Code to execute on main thread
 */
@JvmName("executeOnMainThrough")
fun executeOnMain(executor: ThreadPoolExecutor, code: () -> Unit) = executor.executeOnMain(code)
