/*
 * Wraps a Socket.IO client and turns its lifecycle events into a ConnectionState and calls on the
 * observers notifier. Subclasses supply the URL, query, path and reconnection attempt count. The
 * socket is built lazily on first access unless one was set explicitly. registerListeners must run
 * before connect, or events never reach onConnected, onReconnecting and onDisconnected. Each
 * lifecycle listener logs the raw event, parses its arguments, then calls back into the client
 * that registered it.
 */
package app.connection.observer

import com.badoo.mobile.util.WeakHandler
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.networking.models.UserAgent
import com.google.gson.reflect.TypeToken
import com.privator.core_av.utils.logging.CoreLogger
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import io.socket.engineio.client.Transport
import org.json.JSONObject
import java.util.TreeMap

abstract class AbstractSocketClient<T : ConnectionObserver, F : ConnectionNotifier<T>> : ObservableConnection<T, F> {

    /**
     * The !! throws if the core instance does not exist yet, so constructing any subclass before
     * it is created fails, and the cast requires the instance to be this concrete type.
     */
    private val coreAV: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    private val mainThreadHandler: WeakHandler = coreAV.mainThread

    /**
     * Moves from DISCONNECTED to CONNECTING in connect, then to CONNECTED or RECONNECTING through
     * listener callbacks, and back to DISCONNECTED on a final disconnection or through disconnect.
     */
    override var state: ConnectionState = ConnectionState.DISCONNECTED

    private val currentClassName: String = javaClass.name

    fun getCoreAV(): PrivatorCoreAV = coreAV

    /**
     * Runs on the first getSocket call while no explicit socket is set, and calls the abstract
     * getters at that moment, so a subclass must be able to answer them by then. The reconnection
     * delay is in milliseconds, which gives two seconds between attempts.
     */
    private val socketLazy = lazy<Socket> {
        val options = IO.Options().apply {
            reconnection = true
            reconnectionAttempts = getReconnectionAttempts()
            query = getQuery()
            path = getPath()
            reconnectionDelay = 2_000L
            callFactory = getCoreAV().httpStack
            webSocketFactory = getCoreAV().httpStack
        }

        IO.socket(getUrl(), options)
    }

    @get:JvmName("getLazySocket") private val socket: Socket?
        get() = socketLazy.value

    /**
     * Filled only by setSocket; setting it back to null makes getSocket fall back to the lazy
     * socket and build it if needed.
     */
    private var _socket: Socket? = null

    // An explicitly set socket takes precedence over the lazily created one
    fun getSocket(): Socket? = _socket ?: socket

    fun setSocket(value: Socket?) {
        this._socket = value
    }

    /**
     * Does nothing when getSocket returns null. Emitter.on adds listeners rather than replacing
     * them, so this should run once per socket, or every event reaches the client more than once.
     */
    open fun registerListeners() {
        getSocket()?.let { socket ->
            socket.on("reconnect_failed", ReconnectFailedListener("reconnect_failed", null, this))
            socket.on("connect", ConnectListener("connect", null, this))
            socket.on("reconnecting", ReconnectingListener("reconnecting", null, this))
            socket.on("disconnect", DisconnectListener("disconnect", null, this))
            socket.io().on("transport", TransportListener)
        }
    }

    /**
     * Reached after the configured reconnection attempts are used up, and treated as a final
     * disconnection. A JSONObject first argument is parsed as its own text; anything else is
     * parsed from the whole argument array serialized by Gson. Any Throwable, including a missing
     * core instance, is logged and passed to onError, which registerListeners always passes as
     * null.
     */
    class ReconnectFailedListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?,
        private val client: AbstractSocketClient<*, *>
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                if (!args.isNullOrEmpty()) {
                    val jsonResponse = when (args[0]) {
                        is JSONObject -> args[0].toString()
                        else -> coreAV.gson.toJson(args)
                    }
                    coreAV.gson.fromJson<Any?>(jsonResponse, object : TypeToken<Any?>() {}.type)
                }

                client.onDisconnected()
            } catch (e: Throwable) {
                logEventError(eventName, e, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Forwards the connect event to onConnected after logging it, so reconnections reach observers
     * through the same call as the first connection.
     */
    class ConnectListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?,
        private val client: AbstractSocketClient<*, *>
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                if (!args.isNullOrEmpty()) {
                    val jsonResponse = when (args[0]) {
                        is JSONObject -> args[0].toString()
                        else -> coreAV.gson.toJson(args)
                    }
                    coreAV.gson.fromJson<Any?>(jsonResponse, object : TypeToken<Any?>() {}.type)
                }

                client.onConnected()
            } catch (e: Throwable) {
                logEventError(eventName, e, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    /**
     * Forwards the reconnecting event to onReconnecting; only the first of a run of reconnecting
     * events changes state or notifies observers.
     */
    class ReconnectingListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?,
        private val client: AbstractSocketClient<*, *>
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                if (!args.isNullOrEmpty()) {
                    val jsonResponse = when (args[0]) {
                        is JSONObject -> args[0].toString()
                        else -> coreAV.gson.toJson(args)
                    }
                    coreAV.gson.fromJson<Any?>(jsonResponse, object : TypeToken<Any?>() {}.type)
                }

                client.onReconnecting()
            } catch (e: Throwable) {
                logEventError(eventName, e, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    class DisconnectListener(
        private val eventName: String,
        private val onError: ((String) -> Unit)?,
        private val client: AbstractSocketClient<*, *>
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            try {
                val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", eventName)
                coreAV.networkLogger?.onMessageReceived("com.privator.core_av", coreAV.gson.toJson(args))
                // Example: args ["io server disconnect"] serialize to ["io server disconnect"],
                // which parses to a one-element list that matches the check below. Empty args give
                // null, and the state is left unchanged.
                val response = if (!args.isNullOrEmpty()) {
                    val jsonResponse = when (args[0]) {
                        is JSONObject -> args[0].toString()
                        else -> coreAV.gson.toJson(args)
                    }
                    coreAV.gson.fromJson<ArrayList<String>?>(
                        jsonResponse,
                        object : TypeToken<ArrayList<String>>() {}.type
                    )
                } else {
                    null
                }
                // Only a disconnection initiated by the server is treated as final
                if (response != null && response.contains("io server disconnect")) {
                    client.onDisconnected()
                }
            } catch (e: Throwable) {
                logEventError(eventName, e, null, args)
                onError?.invoke("Failed to convert response from server")
            }
        }
    }

    // Adds the User-Agent header to the requests of every transport
    object TransportListener : Emitter.Listener {
        /**
         * Runs for each transport the manager opens, so the header is added to polling requests as
         * well as to the websocket handshake.
         */
        override fun call(vararg args: Any) {
            val transport = args[0] as Transport
            transport.on("requestHeaders", RequestHeadersListener)
        }

        private object RequestHeadersListener : Emitter.Listener {
            override fun call(vararg args: Any) {
                @Suppress("UNCHECKED_CAST")
                val headers = args[0] as TreeMap<String, List<String>>

                // Overwrites any User-Agent value already in the map; the cast relies on the
                // header map type the transport passes.
                headers["User-Agent"] = listOf(UserAgent.toString())
            }
        }
    }

    abstract fun getUrl(): String

    abstract fun getQuery(): String

    /**
     * The returned value, null included, is assigned to the socket options unchanged.
     */
    abstract fun getPath(): String?

    abstract fun getReconnectionAttempts(): Int

    open fun onConnected() {
        // Guards against repeated connect events notifying observers twice.
        if (state == ConnectionState.CONNECTED) return
        state = ConnectionState.CONNECTED
        coreAV.logger?.debug(CoreLogger.ROOM, currentClassName, "Connected with ${getSocket()?.id()}")
        observers.onConnected()
    }

    open fun onReconnecting() {
        if (state == ConnectionState.RECONNECTING) return
        state = ConnectionState.RECONNECTING
        observers.onConnecting()
        coreAV.logger?.debug(CoreLogger.ROOM, currentClassName, "Reconnection occurring for ${getSocket()?.id()}")
    }

    /**
     * Has no guard, so observers are notified on each call even when the state is already
     * DISCONNECTED.
     */
    open fun onDisconnected() {
        state = ConnectionState.DISCONNECTED
        observers.onDisconnected()
        coreAV.logger?.debug(CoreLogger.ROOM, currentClassName, "Disconnection occurred for ${getSocket()?.id()}")
    }

    override fun connect() {
        // A second call while CONNECTING, CONNECTED or RECONNECTING is ignored; CONNECTED is set
        // only once the connect event arrives.
        if (state != ConnectionState.DISCONNECTED) return
        state = ConnectionState.CONNECTING
        coreAV.networkLogger?.onConnected("com.privator.core_av", getUrl())
        getSocket()?.connect()
        coreAV.logger?.debug(CoreLogger.ROOM, message = "Request connection for ${getSocket()?.id()} on ${javaClass.name}")
    }

    /**
     * Sets the state directly without calling onDisconnected, so observers are not notified from
     * here, and the DISCONNECTED state lets a later connect go ahead.
     */
    override fun disconnect() {
        getSocket()?.disconnect()
        coreAV.logger?.debug(CoreLogger.ROOM, message = "Request disconnection for ${getSocket()?.id()} on ${javaClass.name}")
        coreAV.networkLogger?.onDisconnected("com.privator.core_av")
        state = ConnectionState.DISCONNECTED
    }

    class MainThreadRunnable(private val block: () -> Unit) : Runnable {
        override fun run() {
            block()
        }
    }

    /**
     * Runs the block later on the thread behind the core instance's main-thread handler instead of
     * the caller's thread.
     */
    fun runOnMainThread(block: () -> Unit) {
        mainThreadHandler.post(MainThreadRunnable(block))
    }
}
