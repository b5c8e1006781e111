/*
 * Connects a stream's audio to the AudioController lifecycle by forwarding each lifecycle callback
 * to the optional dispatcher; with no dispatcher the callbacks do nothing. The enabled flag is
 * kept locally and also pushed to the stream when one is given.
 */
package app.audio.control

import com.privator.core_av.Stream
import com.privator.core_av.capturer.audio.AudioController
import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher

class StreamAudioController(
    override val audioDispatcher: AudioDispatcher? = null,
    val stream: Stream? = null
) : AudioController {

    // Without a stream the stored flag is reported; otherwise the stream's mute state decides
    override var audioEnabled = true
        get() = if (stream == null) field else runCatching { !stream!!.isAudioMuted }.getOrDefault(false)
        set(value) {
            field = value
            stream?.setAudioEnabled(value)
        }

    override fun onInit() {
        // The off state is read before the dispatcher initializes and written again afterwards, so
        // the stream is told to disable audio once setup is done; an enabled state is not
        // re-applied.
        val prevOff = !audioEnabled
        audioDispatcher?.init()
        if (prevOff) audioEnabled = false
    }

    override fun onStart() {
        audioDispatcher?.start()
    }

    override fun onStop() {
        audioDispatcher?.stop()
    }

    override fun onDispose() {
        audioDispatcher?.dispose()
    }
}
