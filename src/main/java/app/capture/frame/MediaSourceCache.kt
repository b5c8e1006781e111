package app.capture.frame

import org.webrtc.MediaSource
import java.util.concurrent.ConcurrentHashMap

/**
 * The media sources of the capturers by id, so that a dispatcher built again for the same id
 * reuses the source instead of creating another.
 */
internal class MediaSourceCache private constructor() {

    private val sources = ConcurrentHashMap<String, MediaSource>()
    private val users = ConcurrentHashMap<MediaSource, Int>()

    fun findSource(id: String): MediaSource? = sources[id]

    /** Caches the source under the id, counting one more dispatcher that uses it */
    fun addSource(id: String, source: MediaSource) {
        sources[id] = source
        // Counts users per source: adding the same source twice gives 2.
        users.merge(source, 1, Int::plus)
    }

    /**
     * One dispatcher is done with the source: true when it was the last, and the source is no
     * longer cached then
     */
    fun removeSource(id: String, source: MediaSource): Boolean {
        // A count of 1 maps to null, which removes the entry and falls through to return true. A
        // source that was never counted also returns true. remove(id, source) drops the id only
        // while it still maps to this very source.
        if (users.computeIfPresent(source) { _, count -> if (count > 1) count - 1 else null } != null) return false
        sources.remove(id, source)
        return true
    }

    companion object {
        val instance = MediaSourceCache()
    }
}
