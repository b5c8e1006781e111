/*
 * Handles a server acknowledgement for an event whose reply carries an object, and turns the reply
 * arguments into a success or an error callback. Parsing happens on the calling thread. Both
 * onSuccess and onError are posted through signaling.runOnMainThread.
 */
package app.network.socket

import app.connection.observer.logEventError
import com.privator.core_av.PrivatorCoreAV
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck

internal class ObjectResponseAck(
  private val coreAV: PrivatorCoreAV,
  private val eventName: String,
  timeout: Long,
  private val signaling: LicodeSignalingClient,
  private val onSuccess: (Any?) -> Unit,
  owner: LicodeSignalingClient,
  private val onError: (String) -> Unit
): AckWithTimeOut(timeout) {
  override fun call(vararg args: Any) {
    if (!settle()) return
    try {
      // A NoAck first argument is treated as a timeout and reported through onError.
      if (args.firstOrNull() is NoAck)
        throw Exception("Server response timed out!!")

      // An empty reply or a lone null counts as success with null. A reply like [payload] is
      // parsed by gson into a generic value. A reply like [null, "denied"] fails with the message
      // "denied".
      if (!args.isNullOrEmpty() && !(args.size == 1 && args[0] == null)) {
        if (args[0] != null) {
          coreAV.networkLogger?.onMessageReceived(
            "com.privator.core_av",
            coreAV.gson.toJson(args)
          )
          val resp = coreAV.gson.fromJson(args[0].toString(), Any::class.java)
          signaling.runOnMainThread { onSuccess(resp) }
          return
        }

        // On error response
        throw Throwable(args[1] as? String)
      } else {
        // On success response
        coreAV.networkLogger?.onMessageReceived(
          "com.privator.core_av",
          coreAV.gson.toJson(args)
        )
        signaling.runOnMainThread { onSuccess(null) }
      }
    } catch (e: Throwable) {
      logEventError(eventName, e, null, args)
      // A second argument that is not a String gives a null message, so this fallback text is sent
      // instead.
      val message = e.message ?: "Failed to convert response from server"
      // Errors are also delivered through runOnMainThread, matching the success path.
      signaling.runOnMainThread { onError(message) }
    }
  }
}
