package com.privator.core_av.publisher

/**
 * A stream that the server can record (ROUTED rooms)
 */
interface Recordable {
    /** The id of the current recording */
    val recordingId: String?

    /** Whether a recording is running */
    val isRecording: Boolean

    /** Whether the room lets this stream be recorded */
    val canRecord: Boolean

    /** Whether the stream is connected far enough to start a recording */
    val canStartRecorder: Boolean

    /** Starts a recording; [listener] gets its id */
    fun startRecording(listener: RecordingListener)

    /** Stops the current recording */
    fun stopRecording(listener: RecordingListener)
}
