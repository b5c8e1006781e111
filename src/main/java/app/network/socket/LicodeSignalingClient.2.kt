package app.network.socket

import app.connection.observer.logEventError
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.PublishingRequest
import com.google.gson.reflect.TypeToken
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject

class LicodeSignalingClient(
    private val socket: Socket,
    val observers: RoomEventDispatcher,
    val mate: Mate,
    private val onPublishError: ((String) -> Unit)?,
    private val onUnPublishError: ((String) -> Unit)?
) : SignalingClient() {
    override fun getNamespace() = mate.recipientId

    override fun onReconnect() = Unit

    override fun publish(streamDescription: StreamDescription, onError: ((String) -> Unit)?) {
        onPublish(Codecs.toJsonString(streamDescription, "com.privator.core_av"), onError)
    }

    override fun unpublish(streamId: String, onError: ((String) -> Unit)?) {
        onUnpublish(streamId, onError)
    }

    override fun getRoomId(): String? = mate.roomSid

    override fun onCreate() {
        // Both listeners report parse failures through onPublishError, including handshake
        // failures.
        socket.on(RoomEvent.Publishing.value, PublishingListener(RoomEvent.Publishing.value, onPublishError, this))
        socket.on(RoomEvent.Handshake.value, LicodeHandshakeListener(RoomEvent.Handshake.value, onPublishError, this))
    }

    override fun onPublish(message: String, onError: ((String) -> Unit)?) {
        // The onError argument is not used; reply failures are only logged by PublishingAck, with
        // 10000 ms (10 s) before a timeout is reported.
        socket.emit("publish", message, PublishingAck(privator, "publish", message, 10000L))
    }

    override val clientType: String = "web"

    override fun onCloseSocket(disconnectedId: String?) = Unit

    /**
     * Observers are cleared first so no event is dispatched while the socket is being torn down;
     * disconnect and listener removal run through sendMessageAsync.
     */
    override fun onDestroy() {
        observers.clearObservers()
        sendMessageAsync({
            if (socket.connected()) {
                socket.disconnect()
            }
            // off returns the socket, so both listeners registered in onCreate are removed in one
            // chain.
            socket.off(RoomEvent.Handshake.value).off(RoomEvent.Publishing.value)
        })
    }

    override fun onUnpublish(streamID: String, onFailure: ((String) -> Unit)?) {
        // Both onSuccess and onError forward to onUnPublishError, so a successful reply is also
        // reported through the error callback; the onFailure argument is never used.
        socket.emit("unpublish", streamID, CallbackAck(privator, "unpublish", 10000L, this, onSuccess = { onUnPublishError?.invoke(it) ?: Unit }, onError = { onUnPublishError?.invoke(it) }))
    }

    override val shouldCloseSocketOnDisconnect: Boolean = true
    /**
     * Cast once at construction; PrivatorCoreAV.instance must already be set when this client is
     * built.
     */
    private val privator: PrivatorCoreAV = (PrivatorCoreAV.instance as PrivatorCoreAV)
    override fun getObserver(): SocketEventObserver = observers

    class PublishingListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?,
        private val client: LicodeSignalingClient
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            try {
                // instance is read on each event instead of using the client's field; a null
                // instance throws and is reported as a conversion failure.
                val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                // An empty or null argument list is treated as a server error and reported through
                // onError.
                if (args.isNullOrEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
                // A JSONObject payload is parsed as-is; any other payload serializes the whole
                // argument array, so it only parses if the model accepts that shape.
                val value: String = if (args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)
                val response: PublishingRequest = coreAV.gson.fromJson<PublishingRequest>(value, object : TypeToken<PublishingRequest>() {}.type)
                // A missing streamId or peerSocket throws here and is reported as a conversion
                // failure, so observers never get null ids.
                client.observers.onStreamPublished(response.streamId!!, response.peerSocket!!)
            } catch (e: Throwable) {
                logEventError(eventName, e, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    class PublishingAck(
        private val av: PrivatorCoreAV,
        private val eventName: String,
        private val eventData: Any?,
        timeout: Long
    ) : AckWithTimeOut(timeout) {
        override fun call(vararg args: Any?) {
            try {
                // A NoAck first argument is how the timeout of AckWithTimeOut reports a missing
                // reply; it is turned into an exception so it takes the same logging path as a
                // failure.
                if (args.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }

                // An empty acknowledgement is only logged
                if (args.isNullOrEmpty() || (args.size == 1 && args[0] == null)) {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                } else if (args[0] == "success") {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                    // The parse result is discarded; the call only checks that the payload is
                    // valid JSON, and a bad payload is logged as a failure.
                    av.gson.fromJson(args[1].toString(), Any::class.java)
                } else if (args[0] == true) {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                    av.gson.fromJson(args[0].toString(), Any::class.java)
                } else {
                    // Any first argument other than "success" or true is a failure; the second
                    // argument is the error text, and a single-argument reply throws an index
                    // error, which the catch below also logs.
                    throw Throwable(args[1] as? String)
                }
            } catch (e: Throwable) {
                logEventError(eventName, e, eventData, args)
                e.message
            }
        }
    }

    class LicodeHandshakeListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?,
        private val client: LicodeSignalingClient
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                if (args.isNullOrEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
                // The payload is chosen the same way as in PublishingListener.
                val value: String = if (args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)
                val response: LicodeHandshakeMessage = coreAV.gson.fromJson<LicodeHandshakeMessage>(value, object : TypeToken<LicodeHandshakeMessage>() {}.type)
                client.observers.onHandshake(response)
            } catch (e: Throwable) {
                logEventError(eventName, e, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * This class does the same work as PublishingAck.
     */
    class LicodeHandshakeAck(
        private val av: PrivatorCoreAV,
        private val eventName: String,
        private val eventData: Any?,
        timeout: Long
    ) : AckWithTimeOut(timeout) {
        override fun call(vararg args: Any?) {
            try {
                if (args.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }

                // An empty acknowledgement is only logged
                if (args.isNullOrEmpty() || (args.size == 1 && args[0] == null)) {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                } else if (args[0] == "success") {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                    av.gson.fromJson(args[1].toString(), Any::class.java)
                } else if (args[0] == true) {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                    av.gson.fromJson(args[0].toString(), Any::class.java)
                } else {
                    throw Throwable(args[1] as? String)
                }
            } catch (e: Throwable) {
                logEventError(eventName, e, eventData, args)
                e.message
            }
        }
    }

    class LicodeHandshakeCallbackListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?,
        private val client: LicodeSignalingClient
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                if (args.isNullOrEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")

                // This class does the same work as LicodeHandshakeListener and is not registered
                // in onCreate.
                val value: String = if (args[0] is JSONObject) args[0].toString() else coreAV.gson.toJson(args)
                val response: LicodeHandshakeMessage = coreAV.gson.fromJson<LicodeHandshakeMessage>(value, object : TypeToken<LicodeHandshakeMessage>() {}.type)
                client.observers.onHandshake(response)
            } catch (e: Throwable) {
                logEventError(eventName, e, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    class ObserverStub : RoomEventDispatcher()

    class CallbackAck(
        private val av: PrivatorCoreAV,
        private val eventName: String,
        timeout: Long,
        private val client: LicodeSignalingClient,
        private val onSuccess: (String) -> Unit,
        private val onError: (String) -> Unit
    ) : AckWithTimeOut(timeout) {

        /**
         * This wraps the response so the main thread can run onSuccess later with the value
         * captured at call time.
         */
        class SuccessInvoker(private val response: String, private val ack: CallbackAck) : Function0<Unit> {
            override fun invoke() {
                this.runSuccess()
            }

            internal fun runSuccess() {
                ack.onSuccess.invoke(response)
            }
        }

        class CallbackInvoker(private val message: String, private val ack: CallbackAck) : Function0<Unit> {
            override fun invoke() {
                this.runCallback()
            }

            internal fun runCallback() {
                ack.onError.invoke(message)
            }
        }

        override fun call(vararg args: Any?) {
            try {
                if (args.firstOrNull() is NoAck) {
                    throw Exception("Server response timed out!!")
                }
                // Unlike PublishingAck, an empty or single-null reply counts as a failure here and
                // reaches onError on the main thread.
                if (args.isNullOrEmpty() || (args.size == 1 && args[0] == null))
                    throw Throwable("response is null!!")
                // Only reached when the first argument is non-null; a null first argument with
                // more items falls to the else branch, whose error text is the second argument or
                // null.
                if (args[0] != null) {
                    av.networkLogger?.onMessageReceived("com.privator.core_av", av.gson.toJson(args))
                    // The callbacks are handed to the main thread, so onSuccess and onError never
                    // run on the socket thread.
                    client.runOnMainThread(SuccessInvoker(av.gson.fromJson(args[0].toString(), String::class.java), this))
                } else {
                    throw Throwable(args[1] as? String)
                }
            } catch (e: Throwable) {
                logEventError(eventName, e, null, args)
                client.runOnMainThread(CallbackInvoker(e.message ?: "Failed to convert response from server", this))
            }
        }
    }
}
