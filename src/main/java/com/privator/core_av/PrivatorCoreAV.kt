package com.privator.core_av

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.HandlerThread
import android.os.Looper
import app.json.adapters.Base64ByteArrayAdapter
import app.webrtc.util.toSeverity
import com.badoo.mobile.util.WeakHandler
import com.privator.android_common.logging.NetworkLogger
import com.privator.android_common.logging.PriorityLogger
import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import com.privator.core_av.networking.models.DeviceInfo
import com.privator.core_av.networking.models.HostInfo
import com.privator.core_av.networking.models.LibInfo
import com.privator.core_av.utils.gson.AbstractSignalingMessageDeserializer
import com.privator.core_av.utils.gson.AbstractSignalingMessageSerializer
import com.privator.core_av.utils.logging.CoreLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.internal.bind.TreeTypeAdapter
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import okhttp3.OkHttpClient
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The Privator Core AV singleton: the core object holding all the instances and methods.
 */
open class PrivatorCoreAV private constructor() : PrivatorCoreAVInterface {

    companion object {

        @Volatile
        private var initialized: Boolean = false

        /**
         * The PrivatorCoreAV singleton instance.
         */
        @Volatile
        var instance: PrivatorCoreAVInterface? = null
            get() {
                // Reading before any init call throws; after init it is not null.
                if (!initialized) throw Throwable("Please initialize the PrivatorCoreAV singleton!")
                return field
            }

        /**
         * Initialize the the PrivatorCoreAV singleton with default parameters
         * instance is the default PrivatorCoreInterface implementation
         * @param context application context for creating PrivatorCoreAV instance
         */
        @JvmStatic
        fun initWithDefaults(context: Context): PrivatorCoreAVInterface {
            // The flag is set only once the instance is built, so another thread reading instance
            // in between, or after a failed build, gets the uninitialized error instead of null.
            // Double-checked locking on the volatile flag builds the instance at most once; later
            // calls return the first instance and their context is ignored.
            if (!initialized) {
                synchronized(PrivatorCoreAV::class.java) {
                    if (!initialized) {
                        instance = Builder(context).build()
                        initialized = true
                    }
                }
            }
            return instance!!
        }

        /**
         * Initialize the the PrivatorCoreAV singleton
         * instance is the default PrivatorCoreInterface implementation
         * @param builder to build the PrivatorCoreAVInterface
         */
        @JvmStatic
        fun init(builder: Builder): PrivatorCoreAVInterface {
            // Later calls with a different builder return the existing instance and that builder
            // is never built.
            if (!initialized) {
                synchronized(PrivatorCoreAV::class.java) {
                    if (!initialized) {
                        instance = builder.build()
                        initialized = true
                    }
                }
            }
            return instance!!
        }

        /**
         * Set PrivatorCoreAV singleton instance
         */
        internal fun setSingletonInstance(coreAV: PrivatorCoreAV) {
            // Unlike init, this replaces any existing instance.
            synchronized(PrivatorCoreAV::class.java) {
                instance = coreAV
                initialized = true
            }
        }
    }

    /**
     * Class responsible for instantiate the [PrivatorCoreAV] singleton instance of the SDK by using the Builder pattern,
     * use Builder to set specific [httpStack], [Gson] configuration etc.
     * All parameters are optional, if don't set anything a default configuration will be used.
     */
    class Builder(context: Context) {

        /**
         * This runs in the constructor, so the stack search finds the class that created the
         * Builder.
         */
        private val mLibInfo: LibInfo = getLibInfo()
        /**
         * Only the application context is kept, so an Activity passed here is not retained.
         */
        private val mContext: Context = context.applicationContext
        internal var mHttpStackBuilder: OkHttpClient.Builder? = null
        internal var mHttpStack: OkHttpClient? = null
        internal var mGsonBuilder: GsonBuilder? = null
        internal var mGson: Gson? = null
        private var mNetworkLogger: NetworkLogger? = null
        private var mCoreLogger: CoreLogger? = null

        /**
         * Get lib name and version from BuildConfig
         */
        private fun getLibInfo(): LibInfo {
            // defaults used when the caller's BuildConfig cannot be read
            var applicationId = "com.privator.core_av"
            // This is the version reported when the caller's BuildConfig cannot be read.
            var version = "2.3.4"
            try {
                val stack = Thread.currentThread().stackTrace
                    .reversed()
                    .filter { it.className.startsWith("com.privator") }

                // The caller class is the one right after the last Application subclass of the filtered stack
                val callerClassIndex = stack.indexOfLast { runCatching { Class.forName(it.className).asSubclass(Application::class.java) }.isSuccess } + 1
                // The stack is reversed, so the frame after the last Application subclass is the
                // nearest com.privator frame below it; if none matches, the index is 0 and the
                // outermost filtered frame is used, and an empty stack throws and keeps the
                // defaults.
                val callerClass = stack[callerClassIndex].className

                // Throws for a class without a package, which falls back to the defaults.
                val callerPackage = Class.forName(callerClass).`package`!!.name

                val buildConfig = Class.forName("$callerPackage.BuildConfig")
                // If neither id field exists, get is skipped and toString on null yields the text
                // "null", which replaces the default rather than keeping it. Without a version
                // field, as library build configs are generated today, the default version stays.
                applicationId = buildConfig.fields.firstOrNull { it.name == "APPLICATION_ID" || it.name == "LIBRARY_PACKAGE_NAME" }?.get(null).toString()
                version = buildConfig.fields.firstOrNull { it.name == "VERSION_NAME" || it.name == "LIBRARY_VERSION_NAME" }?.get(null)?.toString() ?: version
            } catch (err: Throwable) {
            }
            return LibInfo(applicationId, version)
        }

        /**
         * Set a OkHttpClient instance to use for HTTP/HTTPS calls
         * @param value a [OkHttpClient] instance
         * @return the [Builder] instance
         */
        fun setHttpStack(value: OkHttpClient) = apply { mHttpStack = value }

        /**
         * Set a OkHttpClient.Builder used to create the client for HTTP/HTTPS calls
         * @param value a [OkHttpClient.Builder] instance
         * @return the [Builder] instance
         */
        fun setHttpStackBuilder(value: OkHttpClient.Builder) = apply { mHttpStackBuilder = value }

        /**
         * Apply customizations to Gson instance
         * @param gsonBuilder a GsonBuilder instance
         * @return the customized [GsonBuilder]
         */
        private fun applyGsonCustomization(gsonBuilder: GsonBuilder) = gsonBuilder
            .setLenient()
            .disableHtmlEscaping()
            .registerTypeAdapter(AbstractHandshakeMessage::class.java, AbstractSignalingMessageSerializer())
            .registerTypeAdapter(AbstractHandshakeMessage::class.java, AbstractSignalingMessageDeserializer())
            .registerTypeHierarchyAdapter(ByteArray::class.java, Base64ByteArrayAdapter())

        /**
         * Set a GsonBuilder instance to use for serialization/deserialization
         * @param value a [GsonBuilder] instance
         * @return the [Builder] instance
         */
        fun setGsonBuilder(value: GsonBuilder) = apply {
            mGsonBuilder = value
            // The builder given is changed in place, so later create() calls on it also carry
            // these adapters.
            applyGsonCustomization(value)
        }

        /**
         * Both the handshake and ByteArray adapters must be TreeTypeAdapter instances, as
         * registerTypeAdapter and registerTypeHierarchyAdapter produce; an instance failing the
         * check is ignored without error.
         */
        private fun isValid(gson: Gson) =
            null != gson.getAdapter(AbstractHandshakeMessage::class.java) as? TreeTypeAdapter<*> &&
                    null != gson.getAdapter(ByteArray::class.java) as? TreeTypeAdapter<*>

        /**
         * Set a Gson instance to use for serialization/deserialization
         * @param value a [Gson] instance
         * @return the [Builder] instance
         */
        fun setGson(value: Gson) = apply { if (isValid(value)) mGson = value }

        /**
         * Set a NetworkLogger instance for custom network traffic logs
         * @param value a [NetworkLogger] instance
         * @return the [Builder] instance
         */
        fun setNetworkLogger(value: NetworkLogger) = apply { mNetworkLogger = value }

        /**
         * Set a CoreLogger instance for custom core logging
         * @param value a [CoreLogger] instance
         * @return the [Builder] instance
         */
        fun setLogger(value: CoreLogger) = apply { mCoreLogger = value }

        /**
         * Build a new [PrivatorCoreAV] instance
         * @return a new [PrivatorCoreAV] instance
         */
        fun build(): PrivatorCoreAVInterface {

            return PrivatorCoreAV().also {
                it.networkLogger = mNetworkLogger
                it.logger = mCoreLogger
                it.mContext = mContext
                it.libInfo = mLibInfo
                // An explicit client wins over a client builder, which wins over a default client.
                it.httpStack = mHttpStack ?: mHttpStackBuilder?.build() ?: OkHttpClient.Builder().build()
                // A Gson from setGson is used only if it passed isValid; otherwise the builder
                // from setGsonBuilder, already customized there, or a freshly customized default
                // is used.
                it.gson = mGson ?: mGsonBuilder?.create() ?: applyGsonCustomization(GsonBuilder()).create()

                // Prepare WebRTC stuff
                val optionsBuilder = PeerConnectionFactory.InitializationOptions.builder(mContext).setFieldTrials("WebRTC-IntelVP8/Enabled/")
                // WebRTC native logs go to the core logger only when one is set, at the severity
                // mapped from its priority.
                if (mCoreLogger != null) optionsBuilder.setInjectableLogger(mCoreLogger!!.webrtcLogger, mCoreLogger!!.priority.toSeverity())
                // The internal tracer is on only for a logger priority of 1 or lower; with no
                // logger, Int.MAX_VALUE keeps it off.
                val tracerEnabled = (mCoreLogger?.priority ?: Int.MAX_VALUE) <= 1
                // PeerConnectionFactory.initialize must run before the EGL context, audio module
                // and factory below are created.
                PeerConnectionFactory.initialize(optionsBuilder.setEnableInternalTracer(tracerEnabled).createInitializationOptions())
                it.rootEglBase = EglBase.create()
                it.mAudioModule = JavaAudioDeviceModule.builder(mContext).createAudioDeviceModule()
                it.peerConnectionFactory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(DefaultVideoEncoderFactory(it.rootEglBase!!.eglBaseContext, true, true))
                    .setVideoDecoderFactory(DefaultVideoDecoderFactory(it.rootEglBase!!.eglBaseContext))
                    .setAudioDeviceModule(it.mAudioModule).createPeerConnectionFactory()
                // The factory is built with this module first; it is released right after and the
                // reference is kept on the instance.
                it.mAudioModule!!.release()
            }
        }
    }

    override lateinit var gson: Gson

    internal val deviceInfo: DeviceInfo

    internal lateinit var libInfo: LibInfo
        private set

    internal var logger: PriorityLogger? = null

    var networkLogger: NetworkLogger? = null

    internal var mContext: Context? = null

    internal var mAudioModule: AudioDeviceModule? = null

    /**
     * Root EglBase instance
     */
    internal var rootEglBase: EglBase? = null

    /**
     * PeerConnectionFactory instance
     */
    lateinit var peerConnectionFactory: PeerConnectionFactory

    /**
     * httpStack the [OkHttpClient] instance
     */
    override lateinit var httpStack: OkHttpClient

    init {
        // SUPPORTED_ABIS exists from Lollipop; older devices report CPU_ABI and CPU_ABI2 joined by
        // a comma.
        deviceInfo = try {
            DeviceInfo(Build.VERSION.RELEASE ?: "Unknown", Build.VERSION.SDK_INT.toString(), Build.MANUFACTURER ?: "Unknown",
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Build.SUPPORTED_ABIS.joinToString(",") else Build.CPU_ABI + "," + Build.CPU_ABI2, Build.DEVICE ?: "Unknown")
        } catch (err: Throwable) {
            // Any failure building the info falls back to the older ABI fields.
            DeviceInfo(Build.VERSION.RELEASE ?: "Unknown", Build.VERSION.SDK_INT.toString(), Build.MANUFACTURER ?: "Unknown", Build.CPU_ABI + "," + Build.CPU_ABI2, Build.DEVICE ?: "Unknown")
        }
    }

    /**
     * Handlers and/or [ThreadPoolExecutor]
     */
    internal val mainThread: WeakHandler by lazy { WeakHandler(Looper.getMainLooper()) }
    /**
     * The HandlerThread is started on first access, and release quits it.
     */
    internal val coreThread: WeakHandler by lazy { WeakHandler(HandlerThread(PrivatorCoreAV::class.java.simpleName).apply { start() }.looper) }
    /**
     * Executors.newCachedThreadPool returns a ThreadPoolExecutor, so the cast holds.
     */
    internal val executor: ThreadPoolExecutor by lazy { Executors.newCachedThreadPool() as ThreadPoolExecutor }

    /**
     * Method responsible to clean up the PrivatorCoreAV singleton instance
     */
    override fun release() {
        // The executor is shut down, the core thread quit, and the factory and EGL base released.
        try {
            // Reading executor or coreThread here creates it if it was never used, just to end it.
            executor.shutdown()
            coreThread.looper.quit()
            peerConnectionFactory.dispose()
            rootEglBase?.release()
        } catch (err: Throwable) {
        }
    }

    /**
     * With no context both fields are the text "null".
     */
    internal val hostInfo: HostInfo
        get() = if (mContext != null) {
            val packageName = mContext!!.applicationContext.packageName
            val packageInfo = mContext!!.applicationContext?.packageManager?.getPackageInfo(packageName, 0)
            // From Android P the long version code is read; below it the int one. A missing
            // package info gives the text "null".
            HostInfo(packageName, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo?.longVersionCode.toString() else packageInfo?.versionCode.toString())

        } else HostInfo("null", "null")
}
