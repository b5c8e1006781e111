/*
 * Listens for a socket event that asks for a published stream to be subscribed. After logging the
 * event name and the raw arguments, it decodes the first argument into a PublishingRequest. It
 * then calls signaling.observers.onStreamSubscribed with the request's streamId and peerSocket.
 */
package app.network.socket

import app.connection.observer.logEventError
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PublishingRequest
import io.socket.emitter.Emitter
import org.json.JSONObject

internal class PublishingRequestListener(private val eventName: String, private val onError: ((String) -> Unit)?, private val signaling: LicodeSignalingClient): Emitter.Listener {
  override fun call(vararg args: Any) {
    try {
      val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
      coreAV.networkLogger?.onMessageReceived(
        "com.privator.core_av",
        eventName
      )
      coreAV.networkLogger?.onMessageReceived(
        "com.privator.core_av",
        coreAV.gson.toJson(args)
      )
      if (args.isNullOrEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
      else {
        val argument = if (args[0] is JSONObject) args[0].toString()
        else coreAV.gson.toJson(args)
        val publishingRequest = coreAV.gson.fromJson<PublishingRequest>(argument, PublishingRequestTypeToken().type)

        // Both fields are asserted non-null. A missing one throws, so the call ends in onError and
        // never reaches the observer.
        signaling.observers.onStreamSubscribed(
          publishingRequest.streamId!!,
          publishingRequest.peerSocket!!
        )
      }
    } catch (e: Throwable) {
      logEventError(eventName, e, null, args)
      // The message is always the same; the exception is only logged.
      onError?.invoke("Failed to convert response from server")
    }
  }
}
