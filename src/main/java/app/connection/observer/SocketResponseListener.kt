/*
 * Socket.IO listener that logs each incoming event name and its arguments, turns the payload into
 * T with Gson and passes it to onSuccess. Any exception on the way, including a failed parse or a
 * wrong-shaped payload, is logged through logEventError and reported to onError with a fixed
 * message.
 */
package app.connection.observer

import com.privator.core_av.PrivatorCoreAV
import com.google.gson.reflect.TypeToken
import io.socket.emitter.Emitter
import org.json.JSONObject

internal class SocketResponseListener<T : Any>(
    val eventName: String,
    private val typeToken: TypeToken<T>,
    val onSuccess: (T) -> Unit,
    val onError: ((String) -> Unit)?
) : Emitter.Listener {

    override fun call(vararg args: Any?) {
        try {
            val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
            coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
            // An empty argument list counts as a failure, so it reaches logEventError and onError,
            // never onSuccess.
            if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
            val response = if (args.isEmpty()) null else {
                // a JSON object payload is parsed as is, anything else is serialized first
                val jsonString = if (args.isNotEmpty() && args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)
                // Gson builds T from typeToken.type, which keeps generic parameters such as a List
                // element type that a plain class would lose.
                coreAV.gson.fromJson<T>(jsonString, typeToken.type)
            }
            onSuccess(response as T)
        } catch (error: Throwable) {
            logEventError(eventName, error, null, args)
            onError?.invoke("Failed to convert response from server")
        }
    }
}
