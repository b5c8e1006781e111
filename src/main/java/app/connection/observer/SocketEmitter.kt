/*
 * Wraps socket.io emits and listeners with request serialization, network logging and typed
 * parsing of replies through the SDK's shared Gson. Each ack variant serializes the request, with
 * strings passed through unchanged, then logs the event name and body, emits with a timeout ack,
 * and routes the reply to either success or error. The variants differ only in how they read the
 * ack arguments: first-argument payload, "success"/true marker, error-first flag, or exactly one
 * payload. Every function reads PrivatorCoreAV.instance with !!, so the SDK singleton must be set
 * before any call. Parse and protocol failures go to logEventError first and then to the error
 * callback.
 */
package app.connection.observer

import app.webrtc.util.toJSON
import com.privator.core_av.PrivatorCoreAV
import com.google.gson.reflect.TypeToken
import io.socket.client.AckWithTimeOut
import io.socket.client.NoAck
import io.socket.emitter.Emitter
import org.json.JSONObject

/**
 * Expects the reply's first argument to be the payload; a null first argument followed by a second
 * one is treated as an error message.
 */
internal inline fun <reified T> Emitter.emitWithAck(event: String, objectToEmit: Any?, crossinline success: (T) -> Unit, crossinline error: (String) -> Unit) {
    // The null check runs before the singleton lookup, so a null object reports through error even
    // when PrivatorCoreAV.instance is not set.
    if (objectToEmit == null) {
        error("Object to Emit was null")
        return
    }
    val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    // A String is taken to be ready-made JSON and is not serialized again.
    val requestJson = objectToEmit as? String ?: coreAV.gson.toJSON(objectToEmit)
    // The event name and the request body are logged as two separate sent messages.
    coreAV.networkLogger?.onMessageSent(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, event)
    coreAV.networkLogger?.onMessageSent(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, requestJson.toString())
    // Unlike the other ack variants, an empty JSONObject is sent as an extra argument between the
    // request and the ack, and 60 * 1000 is passed as the ack's timeout value.
    this.emit(event, requestJson, JSONObject(), object : AckWithTimeOut(60 * 1000) {
        override fun call(vararg args: Any?) {
            // When settle() returns false the callback exits before success or error can run.
            if (!settle()) return
            try {
                // A NoAck first argument marks the timeout path and is turned into an exception,
                // so it reaches error like any other failure.
                if (args.firstOrNull() is NoAck)
                    throw Exception("Server response timed out!!")

                if (args.isNullOrEmpty() || (args.size == 1 && args[0] == null)) {
                    // Because T is reified, this is true only when the caller asked for a nullable
                    // type: emitWithAck<Foo?> gets success(null), while emitWithAck<Foo> gets
                    // error("response is null!!").
                    if (null is T) {
                        coreAV.networkLogger?.onMessageReceived(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, coreAV.gson.toJson(args))

                        success(null as T)
                    } else
                        throw Throwable("response is null!!")
                } else {
                    if (args[0] != null) {
                        coreAV.networkLogger?.onMessageReceived(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, coreAV.gson.toJson(args))
                        // T::class.java carries no type arguments, so for a generic T such as
                        // List<Foo> Gson cannot see the element type; the TypeToken variants below
                        // keep it.
                        success(coreAV.gson.fromJson(args[0].toString(), T::class.java))
                    } else {
                        // This branch is reached only with two or more arguments and a null first
                        // argument. If the second argument is not a String, the message is null
                        // and error receives the fallback text.
                        throw Throwable(args[1] as? String)
                    }
                }
            } catch (exception: Throwable) {
                logEventError(event, exception, null, *args)
                error(exception.message
                        ?: "Failed to convert response from server")
            }
        }
    })
}

/**
 * Reads the ack as either ("success", payload) or a single true, and treats any other first
 * argument as a failure whose second argument is the message.
 */
internal inline fun <reified T> Emitter.emitWithAckAlternative(event: String, objectToEmit: Any?, crossinline success: (T) -> Unit, crossinline error: (String) -> Unit) {
    if (objectToEmit == null) {
        error("Object to Emit was null")
        return
    }
    val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    val requestJson = objectToEmit as? String ?: coreAV.gson.toJSON(objectToEmit)
    coreAV.networkLogger?.onMessageSent(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, event)
    coreAV.networkLogger?.onMessageSent(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, requestJson.toString())
    this.emit(event, requestJson, object : AckWithTimeOut(60 * 1000) {
        override fun call(vararg args: Any?) {
            if (!settle()) return
            try {
                if (args.firstOrNull() is NoAck)
                    throw Exception("Server response timed out!!")

                if (args.isNullOrEmpty() || (args.size == 1 && args[0] == null)) {
                    if (null is T) {
                        coreAV.networkLogger?.onMessageReceived(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, coreAV.gson.toJson(args))

                        success(null as T)
                    } else
                        throw Throwable("response is null!!")
                } else {
                    when (args[0]) {
                        "success" -> {
                            coreAV.networkLogger?.onMessageReceived(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, coreAV.gson.toJson(args))
                            // The payload is rendered with string interpolation before parsing, so
                            // a nested JSONObject is parsed from its JSON text.
                            success(coreAV.gson.fromJson("${args[1]}", T::class.java))
                        }
                        true -> {
                            coreAV.networkLogger?.onMessageReceived(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, coreAV.gson.toJson(args))
                            // A true first argument is itself parsed, so T must accept a JSON
                            // boolean.
                            success(coreAV.gson.fromJson("${args[0]}", T::class.java))
                        }
                        else -> {
                            throw Throwable(args[1] as? String)
                        }
                    }
                }
            } catch (exception: Throwable) {
                // Unlike emitWithAck, the request is included in the error log.
                logEventError(event, exception, requestJson, *args)
                error(exception.message
                        ?: "Failed to convert response from server")
            }
        }
    })
}

/**
 * Reads the ack error-first: a false or null first argument means success and the second argument
 * is the payload, while any other first argument makes the second argument the error message.
 */
internal inline fun <reified T> Emitter.emitWithBooleanAck(event: String, objectToEmit: Any?, crossinline success: (T) -> Unit, crossinline error: (String) -> Unit) {
    if (objectToEmit == null) {
        error("Object to Emit was null")
        return
    }

    val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    val requestJson = objectToEmit as? String ?: coreAV.gson.toJSON(objectToEmit)
    coreAV.networkLogger?.onMessageSent(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, event)
    coreAV.networkLogger?.onMessageSent(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, requestJson.toString())
    this.emit(event, requestJson, object : AckWithTimeOut(60 * 1000) {
        override fun call(vararg args: Any?) {
            if (!settle()) return
            try {
                if (args.firstOrNull() is NoAck)
                    throw Exception("Server response timed out!!")

                if (args.isNullOrEmpty() || (args.size == 1 && args[0] == null)) {
                    if (null is T) {
                        coreAV.networkLogger?.onMessageReceived(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, coreAV.gson.toJson(args))

                        success(null as T)
                    } else
                        throw Throwable("response is null!!")
                } else {
                    if (args[0] == false || args[0] == null) {
                        coreAV.networkLogger?.onMessageReceived(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, coreAV.gson.toJson(args))
                        // The anonymous TypeToken subclass is created inside a reified inline
                        // function, so Gson receives the full generic type of T, including type
                        // arguments.
                        success(coreAV.gson.fromJson<T>("${args[1]}", object : TypeToken<T>() {}.type))
                    } else {
                        throw Throwable(args[1] as? String)
                    }
                }
            } catch (exception: Throwable) {
                logEventError(event, exception, requestJson, *args)
                error(exception.message
                        ?: "Failed to convert response from server")
            }
        }
    })
}

internal inline fun <reified T> Emitter.emitWithTypedAck(event: String, objectToEmit: Any?, crossinline success: (T) -> Unit, crossinline error: (String) -> Unit) {
    if (objectToEmit == null) {
        error("Object to Emit was null")
        return
    }

    val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    val requestJson = objectToEmit as? String ?: coreAV.gson.toJSON(objectToEmit)
    coreAV.networkLogger?.onMessageSent(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, event)
    coreAV.networkLogger?.onMessageSent(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, requestJson.toString())
    this.emit(event, requestJson, object : AckWithTimeOut(60 * 1000) {
        override fun call(vararg args: Any?) {
            if (!settle()) return
            try {
                if (args.firstOrNull() is NoAck)
                    throw Exception("Server response timed out!!")

                if (args.isNullOrEmpty() || (args.size == 1 && args[0] == null)) {
                    if (null is T) {
                        coreAV.networkLogger?.onMessageReceived(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, coreAV.gson.toJson(args))

                        success(null as T)
                    } else
                        throw Throwable("response is null!!")
                } else {
                    // Success requires exactly one non-null argument. With more arguments, the
                    // second one becomes the error message even when the first is non-null.
                    if (args.size == 1 && args[0] != null) {
                        coreAV.networkLogger?.onMessageReceived(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, coreAV.gson.toJson(args))
                        success(coreAV.gson.fromJson<T>("${args[0]}", object : TypeToken<T>() {}.type))
                    } else {
                        throw Throwable(args[1] as? String)
                    }
                }
            } catch (exception: Throwable) {
                logEventError(event, exception, requestJson, *args)
                error(exception.message
                        ?: "Failed to convert response from server")
            }
        }
    })
}

/**
 * Registers with on rather than once, so the listener parses every later occurrence of the event
 * and stays attached after this call returns.
 */
internal inline fun <reified T> Emitter.waitFor(event: String, noinline success: (T) -> Unit, noinline error: ((String) -> Unit)? = null) {
    this.on(event, object : Emitter.Listener {
        override fun call(vararg args: Any?) {
            // The singleton is looked up on each event rather than at registration time.
            val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
            try {
                // the first argument carries the event payload
                success(coreAV.gson.fromJson<T>("${args.firstOrNull()}", object : TypeToken<T>() {}.type))
            } catch (exception: Throwable) {
                logEventError(event, exception, null, *args)
                // When no error callback is given, parse failures are only logged.
                error?.invoke(exception.message
                        ?: "Failed to convert response from server")
            }
        }
    })
}

/**
 * Sends one multi-line report to networkLogger.onError and does nothing else when no logger is
 * set.
 */
fun logEventError(event: String, error: Throwable, request: Any?, vararg response: Any?) {
    val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
    // The error appears through Throwable.toString, so the class name comes before the message. A
    // request that is not a JSONObject is wrapped as {"request": ...}; with org.json, putting a
    // null value leaves that wrapper empty.
    coreAV.networkLogger?.onError(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, """
                Event error failed!!!!:
                event = $event
                error_message = $error
                request = ${request as? JSONObject
            ?: JSONObject().put("request", request)}
                response = ${if (response.firstOrNull() is NoAck) "NoAck" else coreAV.gson.toJson(response)}
                """)
}

/**
 * Reports a null object by throwing instead of calling a callback. It sends the same empty
 * JSONObject extra argument as emitWithAck but registers no ack, so no reply is observed.
 */
fun <T> Emitter.emitOrThrow(event: String, objectToEmit: Any?) {
    if (objectToEmit == null) {
        throw Throwable("Object to Emit was null")
    }

    val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    val requestJson = objectToEmit as? String ?: coreAV.gson.toJSON(objectToEmit)
    coreAV.networkLogger?.onMessageSent(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, event)
    coreAV.networkLogger?.onMessageSent(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, requestJson.toString())
    this.emit(event, requestJson, JSONObject())
}

/**
 * Emits objectToEmit, serialized by the SDK's Gson unless it is a String, followed by args (extra
 * objects and/or an ack); the network logger sees the event and the request.
 */
internal fun Emitter.emitObject(event: String, objectToEmit: Any, vararg args: Any) {
    val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    val requestJson = objectToEmit as? String ?: coreAV.gson.toJSON(objectToEmit)
    coreAV.networkLogger?.onMessageSent(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, event)
    coreAV.networkLogger?.onMessageSent(com.privator.core_av.BuildConfig.LIBRARY_PACKAGE_NAME, requestJson.toString())
    // The extra arguments are spread after the request, so an ack passed last stays the final
    // argument, where socket.io expects it.
    this.emit(event, requestJson, *args)
}
