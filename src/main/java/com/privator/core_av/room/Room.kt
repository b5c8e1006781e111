package com.privator.core_av.room

import app.room.RoomImpl
import com.privator.core_av.BaseUser
import com.privator.core_av.Stream
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.subscriber.Subscriber

/**
 * A Conversation room
 *
 */
interface Room {

    /** The current room state */
    val roomState: RoomState

    /** The room information */
    val roomInfo: RoomInfo?

    /**
     * Joins the room
     */
    fun join()

    /**
     * Leaves the room
     */
    fun leave()

    /**
     * Subscribes to a subscriber
     *
     * @param subscriber to subscribe
     */
    fun subscribe(subscriber: Subscriber)

    /**
     * Unsubscribes from a subscriber
     *
     * @param subscriber to unsubscribe
     */
    fun unsubscribe(subscriber: Subscriber)

    /**
     * Creates a new local publisher
     *
     * @param user participating in the call
     * @return a new local publisher instance related to the user
     */
    fun create(user: BaseUser): Publisher

    /**
     * Creates a new remote subscriber
     *
     * @param stream of a remote user
     * @return a new [Subscriber] instance related to the remote user stream
     */
    fun create(stream: Stream): Subscriber

    /**
     * Publish a [Publisher] in the room
     *
     * @param publisher to publish
     */
    fun publish(publisher: Publisher)

    /**
     * Unpublish a [Publisher] from the [Room]
     *
     * @param publisher to unpublish from the room
     */
    fun unpublish(publisher: Publisher)

    /** Returns all subscribers*/
    val subscribers: List<Subscriber>

    /** Returns the publisher linked to the stream
     * @param stream The stream linked to the publisher
     */
    fun getPublisher(stream: Stream): Publisher?

    /** Returns the available publihsers */
    val publishers: List<Publisher>

    /** Returns the available streams */
    val streams: List<Stream>

    /** Returns the subscriber linked to the stream
     * @param stream The stream linked to the subscriber
     */
    fun getSubscriber(stream: Stream): Subscriber?

    /** Returns all the actors in the room */
    val allActors: List<RoomActor>?

    /** Mutes all subscribers audio
     *
     * @param mute whether or not to mute
     */
    fun muteAllSubscribersAudio(mute: Boolean = true)

    /** Mutes all subscribers video
     *
     * @param mute whether or not to mute
     */
    fun muteAllSubscribersVideo(mute: Boolean = true)

    /** Mutes all publishers audio
     *
     * @param mute whether or not to mute
     */
    fun muteAllPublishersAudio(mute: Boolean = true)

    /** Mutes all publishers video
     *
     * @param mute whether or not to mute
     */
    fun muteAllPublishersVideo(mute: Boolean = true)

    /**
     * Mutes the audio of all actors
     *
     * @param speaker whether or not to mute speaker
     * @param microphone whether or not to mute microphone
     */
    fun muteAudioAllActors(microphone: Boolean? = true, speaker: Boolean? = true)

    /** Add a room observer
     * @param observer room observer
     */
    fun addRoomObserver(observer: RoomObserver): Room

    /** Remove a room observer
     * @param observer room observer
     */
    fun removeRoomObserver(observer: RoomObserver): Room

    companion object Registry {
        /**
         * One process-wide list holds every room created through get; the companion keeps it for
         * the whole life of the program.
         */
        private var mRooms: MutableList<RoomImpl> = arrayListOf()

        /** Returns the list of all rooms */
        val rooms: List<Room> get() = mRooms

        /** Returns the room related to the token
         * @param token to be used to join the [Room]
         */
        fun get(token: RoomToken): Room {
            // The token is matched by equality, so repeated calls with an equal token return the
            // same RoomImpl instance. Only when no room matches is a new one built and stored, so
            // each token maps to at most one entry.
            return mRooms.firstOrNull { it.getToken() == token }
                ?: RoomImpl(token).also { mRooms.add(it) }
        }

        /** Leaves and clears all rooms */
        fun destroyAll() {
            // Every room is told to leave before the registry forgets it. Clearing first would
            // drop the references and skip the leave calls. With no rooms this does nothing.
            mRooms.forEach { it.leave() }
            // Clearing comes after the loop so the list is not changed while it is being iterated.
            // Because rooms returns this same list rather than a copy, it reads empty afterwards
            // and a later get with an old token builds a fresh room.
            mRooms.clear()
        }
    }
}
