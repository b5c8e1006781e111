package com.privator.core_av

import com.privator.core_av.room.RoomUser
import java.util.UUID
import org.webrtc.MediaStream

/**
 * Local or remote media stream. Identity rests only on streamId, which is random unless set
 * internally.
 */
open class Stream internal constructor(val isRemote: Boolean) {
    /**
     * The streamId of the local or remote stream
     */
    var streamId: String = UUID.randomUUID().toString()
        internal set
    /**
     * The [MediaStream] of the local or remote stream
     */
    var mediaStream: MediaStream? = null
    /**
     * The user defined attributes of the local or remote stream
     */
    var attributes: Map<String, Any>? = null
        internal set

    /**
     * The [RoomUser] associated with this stream.
     */
    var roomUser: RoomUser? = null
        internal set

    /**
     * Returns whether this Stream has audio
     *
     */
    var hasAudio = true
        internal set
    /**
     * Returns whether this Stream has video
     *
     */
    var hasVideo = true
        internal set
    /**
     * Returns whether this Stream has data connection
     *
     */
    var hasData = true
        internal set

    /**
     * Returns whether this Stream is audio muted or not
     *
     */
    var isAudioMuted = false
        get() {
            val audioTracks = mediaStream?.audioTracks
            // With no tracks, the stored flag is the answer, so a mute set before tracks exist is
            // kept.
            return if (audioTracks == null || audioTracks.isEmpty()) {
                field
            } else runCatching { audioTracks.any { !it.enabled() } }.getOrDefault(false)
        }
        internal set

    /**
     * Sets the Stream audio enabled / disabled
     *
     */
    internal fun setAudioEnabled(enabled: Boolean) {
        // The field is set first so the state survives when there are no tracks yet.
        isAudioMuted = !enabled
        mediaStream?.audioTracks?.forEach { track -> track?.setEnabled(enabled) }
    }

    /**
     * Returns whether this Stream is video muted or not
     *
     */
    var isVideoMuted = false
        get() {
            val videoTracks = mediaStream?.videoTracks
            return if (videoTracks == null || videoTracks.isEmpty()) {
                field
            } else runCatching { videoTracks.any { !it.enabled() } }.getOrDefault(false)
        }
        internal set

    /**
     * Sets the Stream video enabled / disabled
     *
     */
    fun setVideoEnabled(enabled: Boolean) {
        // Same as audio: the flag is stored for later, and any existing tracks are toggled now.
        isVideoMuted = !enabled
        mediaStream?.videoTracks?.forEach { track -> track?.setEnabled(enabled) }
    }

    /**
     * Returns whether this Stream is a screenshare
     *
     */
    var isScreenshare = false
        internal set

    /**
     * Returns whether this Stream is a broadcast
     *
     */
    var isBroadcast = false
        internal set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match, so a subclass instance never equals a plain Stream with the same id.
        if (javaClass != other?.javaClass) return false
        other as Stream
        if (streamId != other.streamId) return false
        return true
    }

    /**
     * Consistent with equals: only streamId counts. Changing the id changes the hash while the
     * stream sits in a set or map.
     */
    override fun hashCode(): Int {
        return streamId.hashCode()
    }

    override fun toString(): String {
        return "Stream(streamId='$streamId', attributes=$attributes, roomUser=$roomUser, hasAudio=$hasAudio, hasVideo=$hasVideo, hasData=$hasData, isBroadcast=$isBroadcast isScreenshare=$isScreenshare isAudioMuted=$isAudioMuted, isVideoMuted=$isVideoMuted)"
    }
}
