package com.privator.core_av.room

import com.privator.core_av.Stream
import com.privator.core_av.view.StreamView

/**
 *
 * Represents a type of entity than can join the room. Typically a [com.privator.core_av.publisher.Publisher] or a [com.privator.core_av.subscriber.Subscriber].
 */
interface RoomActor {

    /** The actor id*/
    val id: String

    /** The actor stream*/
    val stream: Stream

    /** Whether the actor video is disabled*/
    val isVideoDisabled get() = stream?.isVideoMuted ?: true

    /** Whether the actor audio is disabled*/
    val isAudioDisabled get() = stream?.isAudioMuted ?: true

    /** The Streamview that may be attached to the actor */
    val view: StreamView?

    /** Mute or unmute audio
     * @param disable whether or not the audio has to be muted
     */
    fun disableAudio(disable: Boolean)

    /** Mute or unmute video
     * @param disable whether or not the video has to be muted
     */
    fun disableVideo(disable: Boolean)
}
