package com.privator.core_av.publisher

/**
 * Result of a start or stop of a recording
 */
interface RecordingListener {
    /** Done: the recording id and whether it is now recording */
    fun onSuccess(recordingId: String, isRecording: Boolean)

    /** Refused or failed */
    fun onError(recordingId: String?, isRecording: Boolean, exception: RecordingException)
}
