package app.webrtc.util

import com.privator.core_av.PrivatorCoreAV
import java.util.concurrent.ThreadPoolExecutor

/**
 * Execute on main thread
 *
 * @param code Code to execute on main thread
 */
fun ThreadPoolExecutor.executeOnMain(code: () -> Unit) {
   val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
   execute {
      coreAV.mainThread.post {
         code.invoke()
      }
   }
}
