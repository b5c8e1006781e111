/*
 * Listens for a socket event that announces a stream's removal. It logs the event name and the raw
 * arguments, then decodes the first argument into a PublishedStreamDescription. It passes that
 * description's id to signaling.observers.onStreamRemoved.
 */
package app.network.socket

import app.connection.observer.logEventError
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import io.socket.emitter.Emitter
import org.json.JSONObject

internal class PublishedStreamIdListener(private val eventName: String, private val onError: ((String) -> Unit)?, private val signaling: LicodeSignalingClient): Emitter.Listener {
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
        // A JSONObject is decoded from its own text; for any other value, the whole args array is
        // serialized instead.
        val argument = if (args[0] is JSONObject) args[0].toString()
        else coreAV.gson.toJson(args)
        val mapStream = coreAV.gson.fromJson<PublishedStreamDescription>(argument, PublishedStreamIdTypeToken().type)
        signaling.observers.onStreamRemoved(mapStream.id)
      }
    } catch (e: Throwable) {
      logEventError(eventName, e, null, args)
      // Any failure ends here with one fixed message, including empty arguments or a null
      // PrivatorCoreAV.instance. The exception itself is only logged.
      onError?.invoke("Failed to convert response from server")
    }
  }
}
