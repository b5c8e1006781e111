package app.capture.frame

import org.webrtc.SurfaceTextureHelper
import java.util.concurrent.ConcurrentHashMap

/**
 * The surface texture helper of each stream, by stream id
 */
internal object SurfaceHelperRegistry {

    private val helpers = ConcurrentHashMap<String, SurfaceTextureHelper>()

    fun getTextureHelper(id: String): SurfaceTextureHelper? = helpers[id]

    fun putTextureHelper(id: String, helper: SurfaceTextureHelper) {
        // A later helper under the same id replaces the earlier one in the map.
        helpers[id] = helper
    }

    /** Removes the stream's helper and disposes it, which ends its thread */
    fun removeTextureHelper(id: String) {
        // An unknown id does nothing.
        helpers.remove(id)?.dispose()
    }
}
