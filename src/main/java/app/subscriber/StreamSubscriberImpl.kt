/*
 * Subscribes to one remote media stream through a signaling channel and a peer connection, keeps a
 * SubscriberState and reports each change to registered observers. subscribe() moves to
 * SUBSCRIBING, registers licodeObserver on the channel, applies the options, creates a
 * StreamPeerConnection if none exists and asks the channel to subscribe; onSubscribed then lets
 * the peer connection connect and sets SUBSCRIBED. Handshake messages travel both ways: those
 * arriving on the channel for this stream reach the peer connection through handleLicodeMessage,
 * and those the peer connection produces go back out through connectionListener. failWith and
 * dispose both unsubscribe first, then finishWith releases the view, disposes the peer connection,
 * sets FAILED or DISPOSED and drops the channel; once either state is reached, later finishWith
 * calls only log a warning.
 */
package app.subscriber

import app.call.peer.BasePeerConnection
import app.call.peer.StreamPeerConnection
import app.network.socket.LicodeSignalingClient
import app.network.socket.RoomEventDispatcher
import app.webrtc.listener.PeerConnectionAgentListener
import app.webrtc.listener.StreamListener
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.OnStreamListener
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.LicodeHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityConfig
import com.privator.core_av.networking.internal.models.QualityHandshakeMessage
import com.privator.core_av.networking.internal.models.QualityLayer
import com.privator.core_av.networking.internal.models.StreamConfig
import com.privator.core_av.networking.models.PubSubOptions
import com.privator.core_av.peerconnection.bandwidthThrottling.AbstractBandwidthThrottlingStrategy
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.subscriber.Subscriber
import com.privator.core_av.subscriber.SubscriberObservable
import com.privator.core_av.subscriber.SubscriberObserver
import com.privator.core_av.subscriber.SubscriberState
import com.privator.core_av.subscriber.VideoFpsQuality
import com.privator.core_av.subscriber.VideoResolutionQuality
import com.privator.core_av.utils.logging.CoreLogger
import com.privator.core_av.view.StreamView
import java.lang.ref.WeakReference

/**
 * equals and hashCode depend only on id, not on the stream, state or options.
 */
internal class StreamSubscriberImpl : SubscriberBase {
    override lateinit var stream: Stream
    /**
     * Computed from UuidSupplier on first access and then kept, so the value used by equals,
     * hashCode and toString does not change for the life of the object.
     */
    public override val id: String by lazy { UuidSupplier.invoke() }

    /**
     * Moves to SUBSCRIBING in subscribe, SUBSCRIBED in onSubscribed, UN_SUBSRIBING then back to
     * UN_SUBSCRIBED in unsubscribe, and FAILED or DISPOSED in finishWith.
     */
    override var state = SubscriberState.UN_SUBSCRIBED
    /**
     * The shared core instance must exist before any subscriber is constructed, because the !!
     * throws otherwise; here it is used only for its logger.
     */
    private val coreAV: PrivatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
    internal var observable = SubscriberObservable()
    override lateinit var options: PubSubOptions

    /**
     * Set to null by finishWith; after that every channel call below is skipped by the safe calls,
     * and onSubscribed reports an error instead of connecting.
     */
    private var licodeChannel: LicodeSignalingClient? = null
    internal val roomInfo: RoomInfo?
    internal var peerConnectionAgent: BasePeerConnection? = null
    /**
     * Held weakly so the subscriber does not keep the view alive; get() returning null means the
     * view is gone and nothing is notified or stopped.
     */
    internal var displayView: WeakReference<StreamView>? = null
    private var listener: OnStreamListener? = null
    /**
     * Read only when subscribe builds the peer connection, so a strategy set after that point is
     * not passed to it.
     */
    private var bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy? = null

    /**
     * Added to the channel in subscribe and removed in unsubscribe; every handler ignores events
     * whose stream id differs from stream.streamId.
     */
    internal var licodeObserver: RoomEventDispatcher = object : RoomEventDispatcher() {
        override fun onStreamFailed(streamId: String?) {
            super.onStreamFailed(streamId)
            if (streamId != stream.streamId) return
            // A failure of this stream reaching this observer is treated as a failed
            // connection.
            coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "Subscriber did not connect to room.")
            coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = "Subscriber = ${this@StreamSubscriberImpl} did not connect to room.")
            // if we're here the subscriber did not connect to the room
            failWith("Subscriber failed to connect to the room.")
            return
        }

        override fun onStreamConfigured(streamId: String, streamConfig: StreamConfig) {
            if (streamId != stream.streamId) return
            // When a local mute exists in options, the local and remote flags are OR-ed, so a
            // local mute wins: muteStream.audio = true and remote audioMuted = false gives
            // disableAudio(true), and audio stays off. Without a local mute the remote flag is
            // copied and observers are told.
            if (stream.isAudioMuted != streamConfig.audioMuted) options.muteStream?.let {
                disableAudio(it.audio || streamConfig.audioMuted)
            } ?: run {
                stream.setAudioEnabled(!streamConfig.audioMuted)
                observable.onLocalSubscriberAudioMuted(this@StreamSubscriberImpl, stream.isAudioMuted)
            }
            if (stream.isVideoMuted != streamConfig.videoMuted) options.muteStream?.let {
                disableVideo(it.video || streamConfig.videoMuted)
            } ?: run {
                stream.setVideoEnabled(!streamConfig.videoMuted)
                observable.onLocalSubscriberVideoMuted(this@StreamSubscriberImpl, stream.isVideoMuted)
            }
            // Observers hear about screen sharing only when the flag actually changes.
            if (stream.isScreenshare == streamConfig.screen) return
            stream.isScreenshare = streamConfig.screen
            observable.onLocalSubscriberStartedScreenSharing(
                this@StreamSubscriberImpl,
                stream.isScreenshare
            )
        }

        // The Boolean returned by handleLicodeMessage is not used here.
        override fun onHandshake(licodeHandshakeMessage: LicodeHandshakeMessage) {
            super.onHandshake(licodeHandshakeMessage)
            handleLicodeMessage(licodeHandshakeMessage)
        }
    }

    /**
     * Create a Subscriber for the given stream
     *
     * @param stream the remote stream descriptor
     * @param roomInfo the info of the room the stream belongs to
     * @param licodeChannel the signaling channel used to subscribe to the stream
     */
    constructor(
        stream: Stream,
        roomInfo: RoomInfo?,
        licodeChannel: LicodeSignalingClient?
    ) {
        this.stream = stream
        this.roomInfo = roomInfo
        // Options start from what the stream offers; setOptions later narrows them.
        this.options = PubSubOptions(stream.hasAudio, stream.hasVideo)
        this.licodeChannel = licodeChannel
    }

    /**
     * Last mute values sent for each track, used by updateMute to skip repeats; null until
     * subscribe seeds them from the stream, so before that any non-null request counts as a
     * change. Example: audioDisabled = false, disableAudio(true) disables audio and sends the
     * config; a second disableAudio(true) sends nothing.
     */
    private var audioDisabled: Boolean? = null
    private var videoDisabled: Boolean? = null

    private fun updateMute(disableAudio: Boolean? = null, disableVideo: Boolean? = null) {
        // A null argument means "leave this track alone"; an unchanged value is also ignored, so
        // repeated calls do not resend the stream config.
        val audioChanged = disableAudio != null && disableAudio != audioDisabled
        val videoChanged = disableVideo != null && disableVideo != videoDisabled

        if (!audioChanged && !videoChanged) return

        if (audioChanged) disableAudio?.let {
            stream.setAudioEnabled(!it)
            audioDisabled = it
        }

        if (videoChanged) disableVideo?.let {
            stream.setVideoEnabled(!it)
            videoDisabled = it
        }

        // One update covers both tracks when audio and video change together.
        licodeChannel?.updateStreamConfig(stream)
    }

    private fun handleLicodeMessage(licodeHandshakeMessage: LicodeHandshakeMessage): Boolean {
        // Returns false, forwarding nothing, once the subscriber has failed or been disposed, or
        // when the message belongs to another stream; true means the message reached the peer
        // connection.
        if (state == SubscriberState.DISPOSED || state == SubscriberState.FAILED) return false
        if (licodeHandshakeMessage.streamId != stream.streamId) return false

        coreAV.logger?.debug(
            CoreLogger.SUBSCRIBER,
            message = "Subscriber received a licode message ${licodeHandshakeMessage.msg}"
        )
        // peerConnectionAgent is expected to have been created by subscribe before handshake
        // messages for this stream arrive.
        peerConnectionAgent!!.onHandshakeMessage(licodeHandshakeMessage)
        return true
    }

    internal val streamListener: StreamListener = object : StreamListener {
        override fun onStreamRemoved(stream: Stream) {
        }

        override fun onStreamAdded(stream: Stream) {
            // Stores the stream delivered by the peer connection and then reports the subscriber
            // as added and ready to play.
            this@StreamSubscriberImpl.stream = stream
            observable.onLocalSubscriberAdded(this@StreamSubscriberImpl)
            // With no view set yet, nobody is told here; setView later sees mediaStream present
            // and calls onReadyToPlay itself.
            displayView?.get()?.let {
                listener?.onReadyToPlay(it, stream)
            }
        }
    }

    internal var connectionListener: PeerConnectionAgentListener = object : PeerConnectionAgentListener {

        override fun onHandshakeStarted(peerConnectionAgent: BasePeerConnection) {
            observable.onLocalSubscriberConnected(this@StreamSubscriberImpl, true)
        }

        override fun onHandshakeMessage(
            peerConnectionAgent: BasePeerConnection,
            licodeHandshakeMessage: LicodeHandshakeMessage
        ) {
            // Relays handshake messages from the peer connection to the server; after finishWith
            // clears the channel they are dropped.
            licodeChannel?.sendHandshake(licodeHandshakeMessage)
        }

        override fun onHandshakeCompleted(peerConnectionAgent: BasePeerConnection) {
            observable.onLocalSubscriberConnected(this@StreamSubscriberImpl, false)
        }

        // The peer connection's reason becomes the error text given to observers.
        override fun onHandshakeFailed(peerConnectionAgent: BasePeerConnection, reason: String) =
            failWith(reason)
    }

    /**
     * Unsubscribing first sends the unsubscribe while licodeChannel is still set. If already
     * FAILED or DISPOSED, unsubscribe does nothing and finishWith only warns, so observers get no
     * second error.
     */
    internal fun failWith(reason: String) {
        unsubscribe()
        finishWith(SubscriberState.FAILED) {
            // The error is delivered before observers are removed, so they still receive it.
            observable.onLocalSubscriberError(this@StreamSubscriberImpl, reason)
            observable.removeAllObservers()
        }
    }

    override val observers: List<SubscriberObserver> get() = observable.observers

    override fun addSubscribeObserver(observer: SubscriberObserver): Subscriber {
        observable.addObserver(observer)
        return this
    }

    override fun removeSubscribeObserver(observer: SubscriberObserver): Subscriber {
        observable.removeObserver(observer)
        return this
    }

    /**
     * Handle the subscription through licode signaling server.
     *
     * At the end of this call eventually [PeerConnectionAgentListener.onHandshakeMessage] is called, then
     * we have to call [LicodeSignalingClient.sendHandshake]
     * for proceeding with the handshake with the signaling server.
     *
     * NOTE: at the end on handshake [PeerConnectionAgentListener.onHandshakeCompleted] is called.
     *
     */
    override fun subscribe(): Subscriber {
        state = SubscriberState.SUBSCRIBING
        // Observers are told about SUBSCRIBING before any channel work starts.
        observable.onLocalSubscriberStateChanged(this, state)
        coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "subscribing...")

        licodeChannel?.addObserver(licodeObserver)
        // Re-applying the current options clamps withAudio and withVideo to what the stream has
        // and copies any local mute onto the stream; the mute trackers below are then seeded from
        // that result.
        setOptions(options)
        audioDisabled = stream.isAudioMuted
        videoDisabled = stream.isVideoMuted
        // create the peer connection if does not exist
        if (peerConnectionAgent == null) peerConnectionAgent =
            StreamPeerConnection(
                stream,
                roomInfo?.iceServers,
                options.withAudio,
                options.withVideo,
                bandwidthThrottlingStrategy,
                streamListener,
                connectionListener
            )
        // subscribe the stream through licode signaling server
        licodeChannel?.subscribeStream(stream, options.muteStream, { onSubscribed() }, {
            // A rejected subscription ends in failWith, which unsubscribes and moves to FAILED.
            coreAV.logger?.error(
                CoreLogger.SUBSCRIBER,
                message = "Subscribing failed with reason = $it"
            )
            failWith("subscription failed")
        })
        return this
    }

    override fun unsubscribe() {
        // Only an active or pending subscription is undone; in any other state the call has no
        // effect.
        if (state != SubscriberState.SUBSCRIBED && state != SubscriberState.SUBSCRIBING) return

        coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "subscriber unsubscribing...")

        // Observers see UN_SUBSRIBING and then UN_SUBSCRIBED within this one call, with the
        // channel unsubscribe issued between them.
        state = SubscriberState.UN_SUBSRIBING
        observable.onLocalSubscriberStateChanged(this, state)

        licodeChannel?.unsubscribeStream(stream)
        licodeChannel?.removeObserver(licodeObserver)

        state = SubscriberState.UN_SUBSCRIBED
        observable.onLocalSubscriberStateChanged(this, state)
    }

    override fun dispose() {
        coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "dispose subscriber")
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = "disposing $this")
        // As in failWith, the subscription is ended while licodeChannel is still set.
        unsubscribe()
        finishWith(SubscriberState.DISPOSED) {
            observable.removeAllObservers()
            coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "subscriber disposed")
        }
    }

    /**
     * The steps run in a fixed order: release the view, dispose the peer connection, report
     * disconnected, set the final state, drop the channel, and run the callback last so it sees
     * the final state.
     */
    internal fun finishWith(finalState: SubscriberState, callback: (() -> Unit)) {
        if (state == SubscriberState.FAILED || state == SubscriberState.DISPOSED) {
            coreAV.logger?.warn(CoreLogger.SUBSCRIBER, message = "subscriber already cleared")
            return
        }
        coreAV.logger?.info(CoreLogger.SUBSCRIBER, message = "subscriber clearing...")

        releaseView()
        peerConnectionAgent?.dispose()
        observable.onLocalSubscriberConnected(this, false)

        state = finalState
        observable.onLocalSubscriberStateChanged(this, state)
        // From here on onSubscribed, setQuality, updateMute and handshake relays no longer reach
        // the server.
        licodeChannel = null
        callback.invoke()
    }

    /**
     * Set the view for displaying the stream
     *
     * @param view the view where to show the streaming video
     * @param streamListener the [OnStreamListener] notified when the stream is ready to play
     */
    override fun setView(view: StreamView, streamListener: OnStreamListener): Subscriber {
        // The listener and view are replaced, not added to; only the latest pair is notified.
        listener = streamListener
        displayView = WeakReference(view)

        // Ready to play stream.
        if (stream.mediaStream != null && listener != null)
            // If the media is already present the listener is told at once; otherwise
            // onStreamAdded of streamListener notifies it later.
            listener!!.onReadyToPlay(view, stream)

        return this
    }

    /**
     * Release the view from the subscriber.
     */
    override fun releaseView() {
        // The view is stopped only if it is still alive, then both references are dropped so later
        // stream events notify nobody.
        displayView?.get()?.stop()
        listener = null
        displayView = null
    }

    /**
     * Null when no view was set, it was released, or it has been collected.
     */
    override val view: StreamView? get() = displayView?.get()

    override fun setQuality(
        videoResolutionQuality: VideoResolutionQuality,
        videoFpsQuality: VideoFpsQuality
    ): Subscriber {
        // The quality request travels as a handshake message for this stream; nothing is sent when
        // the channel is null, and the current state is not checked.
        val msg = LicodeHandshakeMessage()
        msg.streamId = stream.streamId
        msg.msg = QualityHandshakeMessage(
            QualityConfig(
                qualityLayer = QualityLayer(
                    videoResolutionQuality,
                    videoFpsQuality
                )
            )
        )
        coreAV.logger?.debug(
            CoreLogger.SUBSCRIBER,
            message = "Requested to change quality for subscriber ${msg.msg}"
        )
        licodeChannel?.sendHandshake(msg)
        return this
    }

    override fun setOptions(pubSubOptions: PubSubOptions): Subscriber {
        // A track stays enabled only if the stream has it and the new options ask for it:
        // stream.hasVideo = false with withVideo = true gives false.
        options.withAudio = stream.hasAudio && pubSubOptions.withAudio
        options.withVideo = stream.hasVideo && pubSubOptions.withVideo
        options.muteStream = pubSubOptions.muteStream
        // Writing the result back into the stream makes a dropped track permanent: later
        // setOptions calls read hasAudio = false and keep withAudio false.
        stream.hasAudio = options.withAudio
        stream.hasVideo = options.withVideo
        // A null muteStream keeps the stream's existing mute flags.
        stream.isAudioMuted = options.muteStream?.audio ?: stream.isAudioMuted
        stream.isVideoMuted = options.muteStream?.video ?: stream.isVideoMuted
        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = "Changed subscriber stream options $stream")
        return this
    }

    /**
     * Goes through updateMute, so the stream config is sent only when the audio mute value
     * actually changes.
     */
    override fun disableAudio(disable: Boolean) = updateMute(disable, null)

    override fun disableVideo(disable: Boolean) = updateMute(null, disable)

    /**
     * Called when subscribed to the stream through the signaling server
     */
    internal fun onSubscribed() {
        // A null channel means finishWith ran before the subscription was confirmed; observers get
        // an error and the state is left as it is.
        if (licodeChannel == null) {
            observable.onLocalSubscriberError(this, "Failed to subscribe!")
            return
        }

        // let the peer connection connect, telling whether the room is routed
        peerConnectionAgent?.onReadyToConnect(roomInfo?.roomType == RoomType.ROUTED)

        // subscribed to the stream
        state = SubscriberState.SUBSCRIBED
        observable.onLocalSubscriberStateChanged(this, state)

        coreAV.logger?.debug(CoreLogger.SUBSCRIBER, message = "Subscriber $this subscribed")
    }

    /**
     * Sets the bandwidth throttling strategy for the stream
     * @param bandwidthThrottlingStrategy is the strategy to be used
     * @return the method chaining
     */
    fun setBandwidthThrottlingStrategy(bandwidthThrottlingStrategy: AbstractBandwidthThrottlingStrategy): Subscriber {
        // Takes effect only if set before the peer connection is created in subscribe.
        this.bandwidthThrottlingStrategy = bandwidthThrottlingStrategy
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Instances of a different runtime class are never equal, even with the same id.
        if (javaClass != other?.javaClass) return false
        other as Subscriber
        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String {
        // Includes the full stream, options, channel and peer connection, so the output grows with
        // those objects' own toString.
        return "Subscriber(id=$id, stream=$stream, state=$state, observers=$observable, options=$options, licodeChannel=$licodeChannel, roomInfo=$roomInfo, peerConnectionAgent=$peerConnectionAgent, displayView=$displayView, bandwidthThrottlingStrategy=$bandwidthThrottlingStrategy)"
    }
}
