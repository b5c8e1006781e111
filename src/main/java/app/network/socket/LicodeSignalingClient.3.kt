package app.network.socket

import app.connection.observer.logEventError
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.RoomProperties
import com.google.gson.reflect.TypeToken
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck

/**
 * The Licode signaling client
 */
internal class LicodeSignalingClient {

    /**
     * Ack for events whose reply is an error flag followed by a JSON string payload; both
     * callbacks run on the main thread.
     */
    inner class StringResponseAck(
            private val coreAV: PrivatorCoreAV,
            private val eventName: String,
            private val data: Any,
            timeout: Long,
            val signalingClient: LicodeSignalingClient,
            val onSuccess: (String) -> Unit,
            val onError: (String) -> Unit
    ) : AckWithTimeOut(timeout) {

        override fun call(vararg args: Any?) {
            try {
                val response: String =
                        when {
                            // A NoAck first argument marks the timeout firing before any server
                            // reply, so it is checked before anything else.
                            args.firstOrNull() is NoAck ->
                                throw Exception("Server response timed out!!")
                            // An empty reply or a lone null carries neither flag nor payload and
                            // counts as a failure.
                            args.isEmpty() || (args.size == 1 && args[0] === null) ->
                                throw Throwable("response is null!!")
                            // a false or missing error flag means the payload follows in the second argument
                            args[0] == false || args[0] === null -> {
                                val networkLogger = coreAV.networkLogger
                                networkLogger?.onMessageReceived(
                                        "com.privator.core_av",
                                        coreAV.gson.toJson(args)
                                )
                                coreAV.gson.fromJson<String>(args[1].toString(), object : TypeToken<String>() {}.type)
                            }
                            else ->
                                throw Throwable(args[1] as? String)
                        }

                // Only a successfully decoded response reaches onSuccess; every throw above lands
                // in the catch and goes to onError instead.
                signalingClient.runOnMainThread { onSuccess.invoke(response) }
            } catch (e: Throwable) {
                logEventError(eventName, e, data, args)

                // A Throwable built from a non-string or missing second argument has a null
                // message, so this fallback text is sent in that case.
                signalingClient.runOnMainThread { onError(e.message ?: "Failed to convert response from server") }
            }
        }
    }

    /**
     * Ack for the room properties reply; results go to the client's handlers directly rather than
     * through runOnMainThread.
     */
    internal class RoomPropertiesAck(
            private val coreAV: PrivatorCoreAV,
            private val eventName: String,
            private val data: Any,
            timeout: Long,
            val signalingClient: LicodeSignalingClient
    ) : AckWithTimeOut(timeout) {

        override fun call(vararg args: Any?) {
            try {
                val roomProperties =
                        when {
                            args.firstOrNull() is NoAck ->
                                throw Exception("Server response timed out!!")
                            args.isEmpty() || (args.size == 1 && args[0] === null) ->
                                throw Throwable("response is null!!")
                            // With a "success" flag the properties JSON comes in the second
                            // argument.
                            args[0] == "success" -> {
                                val networkLogger = coreAV.networkLogger
                                networkLogger?.onMessageReceived(
                                        "com.privator.core_av",
                                        coreAV.gson.toJson(args)
                                )
                                coreAV.gson.fromJson(args[1].toString(), RoomProperties::class.java)
                            }
                            // With a true flag the branch decodes the first argument itself, not a
                            // second one.
                            args[0] == true -> {
                                val networkLogger = coreAV.networkLogger
                                networkLogger?.onMessageReceived(
                                        "com.privator.core_av",
                                        coreAV.gson.toJson(args)
                                )
                                coreAV.gson.fromJson(args[0].toString(), RoomProperties::class.java)
                            }
                            else ->
                                throw Throwable(args[1] as? String)
                        }

                signalingClient.handleRoomProperties(roomProperties)
            } catch (e: Throwable) {
                logEventError(eventName, e, data, args)

                signalingClient.onRoomPropertiesError(e.message ?: "Failed to convert response from server")
            }
        }
    }

    /**
     * Ack for events whose reply is the payload alone, with no leading flag.
     */
    inner class ArgResponseAck(
            private val coreAV: PrivatorCoreAV,
            private val eventName: String,
            private val data: Any,
            timeout: Long,
            val signalingClient: LicodeSignalingClient,
            val onSuccess: (String) -> Unit,
            val onError: (String) -> Unit
    ) : AckWithTimeOut(timeout) {

        override fun call(vararg args: Any?) {
            try {
                val response: String =
                        when {
                            // Checked first because NoAck is itself non-null and would otherwise
                            // match the single-argument payload branch.
                            args.firstOrNull() is NoAck ->
                                throw Exception("Server response timed out!!")
                            args.isEmpty() || (args.size == 1 && args[0] === null) ->
                                throw Throwable("response is null!!")
                            // a single non-null argument is the payload itself
                            args.size == 1 && args[0] != null -> {
                                val networkLogger = coreAV.networkLogger
                                networkLogger?.onMessageReceived(
                                        "com.privator.core_av",
                                        coreAV.gson.toJson(args)
                                )
                                coreAV.gson.fromJson<String>(args[0].toString(), object : TypeToken<String>() {}.type)
                            }
                            else ->
                                throw Throwable(args[1] as? String)
                        }

                signalingClient.runOnMainThread { onSuccess.invoke(response) }
            } catch (e: Throwable) {
                logEventError(eventName, e, data, args)

                signalingClient.runOnMainThread { onError(e.message ?: "Failed to convert response from server") }
            }
        }
    }
}
