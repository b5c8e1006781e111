/*
 * Holds signaling socket event names as compile-time string constants, visible only inside this
 * module.
 */
package app.network.socket

internal object SignalingEvents {

    const val ON_ADD_STREAM = "onAddStream"

    const val ON_REMOVE_STREAM = "onRemoveStream"

    const val ON_DATA_STREAM = "onDataStream"

    const val RECONNECTED = "reconnected"

    const val PUBLISH_ME = "publish_me"

    const val UNPUBLISH_ME = "unpublish_me"

    /**
     * The values mix snake_case and camelCase, so each is written out literally and none follows
     * from its constant's name.
     */
    const val SIGNALING_MESSAGE_ERIZO = "signaling_message_erizo"

    const val SIGNALING_MESSAGE_PEER = "signaling_message_peer"

    const val CONNECTION_FAILED = "connection_failed"

    const val ON_UPDATE_STREAM_CONFIG = "onUpdateStreamConfig"

    const val TOKEN = "token"

    const val PUBLISH = "publish"

    const val START_RECORDER = "startRecorder"

    const val STOP_RECORDER = "stopRecorder"

    const val START_BROADCAST = "startBroadcast"

    const val STOP_BROADCAST = "stopBroadcast"

    const val UNPUBLISH = "unpublish"

    const val SUBSCRIBE = "subscribe"

    const val UNSUBSCRIBE = "unsubscribe"

    const val SIGNALING_MESSAGE = "signaling_message"

    /**
     * This differs from ON_UPDATE_STREAM_CONFIG in word order and prefix, so swapping the two
     * changes which event name is used.
     */
    const val STREAM_UPDATE_CONFIG = "streamUpdateConfig"
}
