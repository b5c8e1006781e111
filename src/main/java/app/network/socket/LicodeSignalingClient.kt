package app.network.socket

import app.connection.observer.logEventError
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.internal.models.PubSubFailure
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.networking.internal.models.StreamUpdate
import com.google.gson.reflect.TypeToken
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject

internal class LicodeSignalingClient : SignalingClient<LicodeLocalProperties, LicodeRemoteProperties, LicodePublishConfiguration>() {

    private inner class UnsubscribeFailureListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?
    ) : Emitter.Listener {

        override fun call(vararg args: Any?) {
            try {
                with(PrivatorCoreAV.get()) {
                    networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                    networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                }
                // An empty argument list is raised as an error so it goes to the catch, logs, and
                // reports through onError instead of indexing args[0].
                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
                // A JSONObject payload is parsed from its own text; any other payload is
                // reserialized as the whole argument array, which parses into PubSubFailure only
                // if Gson can map that array.
                val pubSubFailure = PrivatorCoreAV.get().gson
                    .fromJson<PubSubFailure>(
                        if (args[0] is JSONObject) args[0].toString() else PrivatorCoreAV.get().gson.toJson(args),
                        object : TypeToken<PubSubFailure>() {}.type
                    )
                // A failed unsubscribe is reported to observers as an update of the named stream.
                observers.onStreamUpdated(pubSubFailure.streamId)
            } catch (error: Throwable) {
                logEventError(eventName, error, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    private fun Socket.onUnsubscribeFailure(eventName: String, onError: ((String) -> Unit) = {}) = on(eventName, UnsubscribeFailureListener(eventName, onError))

    private inner class SubscribeFailureListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?
    ) : Emitter.Listener {

        override fun call(vararg args: Any?) {
            try {
                with(PrivatorCoreAV.get()) {
                    networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                    networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                }
                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
                // Same parsing as the unsubscribe path; a subscribe failure also ends in
                // onStreamUpdated for its stream id.
                PrivatorCoreAV.get().gson
                    .fromJson<PubSubFailure>(
                        if (args[0] is JSONObject) args[0].toString() else PrivatorCoreAV.get().gson.toJson(args),
                        object : TypeToken<PubSubFailure>() {}.type
                    ).let { observers.onStreamUpdated(it.streamId) }
            } catch (error: Throwable) {
                logEventError(eventName, error, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    private fun Socket.onSubscribeFailure(eventName: String, onError: ((String) -> Unit) = {}) = on(eventName, SubscribeFailureListener(eventName, onError))

    private inner class StreamUpdateListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?
    ) : Emitter.Listener {

        override fun call(vararg args: Any?) {
            try {
                with(PrivatorCoreAV.get()) {
                    networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                    networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                }
                if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
                // The update is parsed into StreamUpdate and its id and config are handed to
                // onStreamConfigured.
                PrivatorCoreAV.get().gson.fromJson<StreamUpdate>(
                    if (args[0] is JSONObject) args[0].toString() else PrivatorCoreAV.get().gson.toJson(args),
                    object : TypeToken<StreamUpdate>() {}.type
                ).let { observers.onStreamConfigured(it.streamId, it.config) }
            } catch (error: Throwable) {
                logEventError(eventName, error, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    private fun Socket.onStreamUpdate(eventName: String, onError: ((String) -> Unit) = {}) = on(eventName, StreamUpdateListener(eventName, onError))

    override fun discoverRemotePublishers(
        values: Any,
        onSuccess: ((Map<String, LicodeRemoteProperties>) -> Unit),
        onError: ((String) -> Unit)
    ) = emit(Constants.SOCKET_EVENT_STREAM_LIST, onSuccess, onError)


    private inner class PublishedStreamsAck(
        private val eventName: String,
        private val payload: Any?,
        timeout: Long,
        private val errorClient: LicodeSignalingClient = this@LicodeSignalingClient
    ) : AckWithTimeOut(timeout) {

        // An acknowledgment whose first argument is NoAck means the timeout elapsed; an empty or
        // single-null reply is a failure. Otherwise a false or null first argument is success and
        // args[1] holds the published stream list, while any other first argument is failure with
        // args[1] as the message.
        override fun call(vararg args: Any) {
            try {
                if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")
                else if (args.isEmpty() || (args.size == 1 && args[0] == null)) throw Throwable("response is null!!")
                // the server reports success with a false or null first argument
                else when (args[0] == false || args[0] == null) {
                    true -> PrivatorCoreAV.get().networkLogger?.onMessageReceived("com.privator.core_av", PrivatorCoreAV.get().gson.toJson(args))
                        .let {
                            // args[1] is read as a JSON array of PublishedStreamDescription; if it
                            // is absent or not that shape, the exception goes to the catch and is
                            // reported through errorClient.
                            PrivatorCoreAV.get().gson
                                .fromJson<ArrayList<PublishedStreamDescription>>(
                                    args[1].toString(),
                                    object : TypeToken<ArrayList<PublishedStreamDescription>>() {}.type
                                )
                        }
                        .let { updateStreams(it) }
                    else -> throw Throwable(args[1] as? String)
                }
            } catch (error: Throwable) {
                // The timeout, empty reply and parse failures all pass through here, so the error
                // message (or the fallback text when it is null) is what notifyError receives.
                logEventError(eventName, error, payload, args)
                errorClient.notifyError(error.message ?: "Failed to convert response from server")
            }
        }
    }

    private inner class RequestAck(
        private val coreAV: PrivatorCoreAV,
        private val eventName: String,
        private val payload: Any?,
        timeout: Long,
        private val onSuccess: () -> Unit,
        private val client: LicodeSignalingClient,
        private val onFailure: (String) -> Unit
    ) : AckWithTimeOut(timeout) {

        /**
         * Success requires exactly one non-null argument; a second argument marks failure and is
         * used as the message when it is a String, otherwise the fallback text is used.
         */
        override fun call(vararg args: Any) {
            try {
                if (args.firstOrNull() is NoAck) throw Exception("Server response timed out!!")
                else if (args.isEmpty() || (args.size == 1 && args[0] == null)) throw Throwable("response is null!!")
                else if (args.size == 1 && args[0] != null) {
                    coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                    // The result is discarded; the parse only makes a reply that is not valid JSON
                    // fail into the catch instead of reaching onSuccess.
                    coreAV.gson.fromJson<Any>(args[0].toString(), object : TypeToken<Any>() {}.type)
                    // Both outcomes go through client.dispatch, so onSuccess and onFailure run
                    // wherever dispatch schedules them, not on the socket callback thread.
                    client.dispatch { onSuccess() }
                } else throw Throwable(args[1] as? String)
            } catch (error: Throwable) {
                logEventError(eventName, error, payload, args)
                val message = error.message ?: "Failed to convert response from server"
                client.dispatch { onFailure(message) }
            }
        }
    }

    private fun Socket.onPublishedStreams(eventName: String, payload: Any?, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) =
        on(eventName, object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                try {
                    with(PrivatorCoreAV.get()) {
                        networkLogger?.onMessageReceived(PrivatorCoreAV.TAG, eventName)
                        networkLogger?.onMessageReceived(PrivatorCoreAV.TAG, gson.toJson(args))
                    }
                    // The incoming arguments are converted and passed on to the stream list
                    // request, so this event triggers a fresh stream list fetch through the shared
                    // emit.
                    convertToPayload(args, object : TypeToken<Any>() {}).let { emit(Constants.SOCKET_EVENT_STREAM_LIST, it, onSuccess, onError) }
                } catch (error: Throwable) {
                    logEventError(eventName, error, args = args)
                    onError("Failed to convert response from server")
                }
            }
        })

    /**
     * A null payload is reported through notifyError without emitting, so onFailure fires and no
     * acknowledgment is awaited.
     */
    private fun Socket.emitRequest(eventName: String, payload: Any?, onSuccess: () -> Unit = {}, onFailure: (String) -> Unit = {}) =
        when (payload) {
            null -> notifyError("Object to Emit was null", onFailure)
            else -> with(PrivatorCoreAV.get() as PrivatorCoreAV) {
                networkLogger?.onMessageSent(PrivatorCoreAV.TAG, eventName)
                networkLogger?.onMessageSent(PrivatorCoreAV.TAG, payload.toString())
                // Every request waits at most Constants.SOCKET_ACK_TIMEOUT for its acknowledgment
                // before RequestAck receives NoAck.
                emit(eventName, payload, RequestAck(this, eventName, payload, Constants.SOCKET_ACK_TIMEOUT, onSuccess, this@LicodeSignalingClient, onFailure))
            }
        }

    /**
     * The signaling socket is preferred; the router socket is used only when it is null, and then
     * routerSocket must be non-null or this throws. Each socket gets its own event variant.
     */
    fun streamAdded(streamId: Int, events: JsonObject) = signalingSocket?.let {
        it.emitRequest(
            Constants.SOCKET_COMMUNICATION_EVENT_KEY,
            SignalingClientEvent(StreamAdded1(streamId, events), SignalingData.from(roomProperties)),
            onFailure = { notifyError(it) }
        )
    } ?: routerSocket!!.emitRequest(
        Constants.SOCKET_COMMUNICATION_EVENT_KEY,
        SignalingClientEvent(StreamAdded2(streamId, events), SignalingData.from(roomProperties)),
        onFailure = { notifyError(it) }
    )

    fun streamRemoved(streamId: Int) = signalingSocket?.let {
        it.emitRequest(
            Constants.SOCKET_COMMUNICATION_EVENT_KEY,
            SignalingClientEvent(StreamRemoved1(streamId), SignalingData.from(roomProperties))
        ) { notifyError(it) }
    } ?: routerSocket!!.emitRequest(
        Constants.SOCKET_COMMUNICATION_EVENT_KEY,
        SignalingClientEvent(StreamRemoved2(streamId), SignalingData.from(roomProperties)),
        onFailure = { notifyError(it) }
    )

    /**
     * Failure messages are parsed with toInt as a stream id, so a non-numeric message throws
     * NumberFormatException inside the failure callback.
     */
    fun subscribeStream(vararg streamIds: Int) = signalingSocket!!.emitRequest(
        Constants.SOCKET_SUBSCRIBE_EVENT_KEY,
        SignalingClientEvent(Subscription(streamIds.toList(), true), SignalingData.from(roomProperties)),
        onFailure = { observers.onStreamUpdated(it.toInt()) }
    )

    /**
     * As in subscribeStream, the error text is treated as a stream id and must be numeric.
     */
    fun unsubscribeStream(vararg streamIds: Int) = signalingSocket!!.showStreamEvents(
        Constants.SOCKET_UNSUBSCRIBE_EVENT_KEY,
        SignalingClientEvent(Subscription(streamIds.toList(), false), SignalingData.from(roomProperties)),
        onError = { observers.onStreamUpdated(it.toInt()) }
    )

    fun configureStream(streamId: Int, config: StreamConfig) = signalingSocket?.let {
        it.emitRequest(
            Constants.SOCKET_COMMUNICATION_EVENT_KEY,
            SignalingClientEvent(ConfigureStream1(streamId, config), SignalingData.from(roomProperties)),
            onFailure = { notifyError(it) }
        )
    } ?: routerSocket!!.emitRequest(
        Constants.SOCKET_COMMUNICATION_EVENT_KEY,
        SignalingClientEvent(ConfigureStream2(streamId, config), SignalingData.from(roomProperties)),
        onFailure = { notifyError(it) }
    )


    private inner class ReconnectListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?,
        private val socket: Socket
    ) : Emitter.Listener {

        override fun call(vararg args: Any?) {
            try {
                with(PrivatorCoreAV.get()) {
                    networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                    networkLogger?.onMessageReceived("com.privator.core_av", gson.toJson(args))
                }
                convertToPayload(args, object : TypeToken<Any>() {})
                    .let {
                        // With no room properties nothing is sent and no error is reported; with a
                        // null clientId an error is reported instead.
                        roomProperties?.let { roomProperties ->
                            when (val object2Emit = roomProperties.clientId) {
                                null -> notifyError("Object to Emit was null")
                                else -> with(PrivatorCoreAV.get() as PrivatorCoreAV) {
                                    networkLogger?.onMessageSent("com.privator.core_av", "reconnected")
                                    networkLogger?.onMessageSent("com.privator.core_av", object2Emit.toString())
                                    // The reconnect announcement waits up to 60000 ms; its
                                    // acknowledgment carries the current published streams, which
                                    // PublishedStreamsAck applies with updateStreams.
                                    socket.emit(
                                        "reconnected",
                                        object2Emit,
                                        PublishedStreamsAck("reconnected", object2Emit, 60000L, this@LicodeSignalingClient)
                                    )
                                }
                            }
                        }
                    }
            } catch (error: Throwable) {
                logEventError(eventName, error, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * The listener keeps this socket so the reconnect reply is sent on the socket that raised the
     * event.
     */
    private fun Socket.onReconnectSuccess(eventName: String, onError: ((String) -> Unit) = {}) = on(eventName, ReconnectListener(eventName, onError, this))
}
