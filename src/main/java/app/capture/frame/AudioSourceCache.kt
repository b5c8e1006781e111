package app.capture.frame

import org.webrtc.MediaSource
import java.util.concurrent.ConcurrentHashMap

/**
 * The media sources of the capturers by id, so that a dispatcher built again for the same id
 * reuses the source instead of creating another.
 */
internal class AudioSourceCache private constructor() {

    private val sources = ConcurrentHashMap<String, MediaSource>()

    fun findSource(id: String): MediaSource? = sources[id]

    fun addSource(id: String, source: MediaSource) {
        sources[id] = source
    }

    fun removeSource(id: String) {
        sources.remove(id)
    }

    companion object {
        val instance = AudioSourceCache()
    }
}
