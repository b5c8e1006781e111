/*
 * Listens for a socket event that announces a new stream. It logs the event name and the raw
 * arguments, then decodes the first argument into a PublishedStreamDescription. It converts that
 * with toStream and hands the result to signaling.observers.onStreamAdded. The observer is called
 * directly on the listener's thread, not through runOnMainThread.
 */
package app.network.socket

import app.connection.observer.logEventError
import app.connection.observer.toStream
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import io.socket.emitter.Emitter
import org.json.JSONObject

internal class PublishedStreamListener(private val eventName: String, private val onError: ((String) -> Unit)?, private val signaling: LicodeSignalingClient): Emitter.Listener {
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
        val mapStream = coreAV.gson.fromJson<PublishedStreamDescription>(
          argument,
          PublishedStreamTypeToken().type
        )
        signaling.observers.onStreamAdded(mapStream.toStream())
      }
    } catch (e: Throwable) {
      logEventError(eventName, e, null, args)
      // Any thrown error reports one fixed message through onError, if one is set, including empty
      // arguments or a null instance.
      onError?.invoke("Failed to convert response from server")
    }
  }
}
