/*
 * Handles a server acknowledgement whose reply value the caller does not need. It turns the reply
 * into onSuccess or onError, and both are posted through signaling.runOnMainThread. The sent
 * argument is kept only for error logging.
 */
package app.network.socket

import app.connection.observer.logEventError
import com.privator.core_av.PrivatorCoreAV
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck

internal class ResponseAck(
  private val coreAV: PrivatorCoreAV,
  private val eventName: String,
  private val argument: Any?,
  timeout: Long,
  private val signaling: LicodeSignalingClient,
  val onSuccess: () -> Unit,
  owner: LicodeSignalingClient,
  private val onError: (String) -> Unit
): AckWithTimeOut(timeout) {
  override fun call(vararg args: Any) {
    if (!settle()) return
    try {
      if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")

      // Here, unlike ObjectResponseAck, an empty reply or a lone null is an error.
      if (args.isNullOrEmpty() || (args.size == 1 && args[0] == null)) throw Throwable("response is null!!")

      if (args.size == 1 && args[0] != null) {
        coreAV.networkLogger?.onMessageReceived(
          "com.privator.core_av",
          coreAV.gson.toJson(args)
        )
        // The single argument is parsed as a String and the result is discarded. A parse failure
        // turns into onError.
        coreAV.gson.fromJson<String>(args[0].toString(), StringTypeToken().type)
        signaling.runOnMainThread(onSuccess)
        return
      }

      // on error with message case
      throw Throwable(args[1] as? String)
    } catch (e: Throwable) {
      logEventError(eventName, e, argument, args)
      val message = e.message ?: "Failed to convert response from server"
      signaling.runOnMainThread { onError(message) }
    }
  }
}
