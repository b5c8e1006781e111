package app.audio.dispatch

import app.call.peer.createMediaConstraints
import app.capture.frame.MediaSourceCache
import com.privator.core_av.capturer.audio.dispatcher.AudioDispatcher
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory

class WebRtcAudioDispatcher(
    private val id: String,
    private val mediaStream: MediaStream,
    private val peerConnectionFactory: PeerConnectionFactory
) : AudioDispatcher {

    /**
     * A source cached under the same id is reused, and a new source is created only when none is
     * found; either way the cache counts this dispatcher as one of its users.
     */
    private val audioSource: AudioSource by lazy {
        ((MediaSourceCache.instance.findSource(id) as? AudioSource) ?: peerConnectionFactory.createAudioSource(createMediaConstraints(false)))
            .also { MediaSourceCache.instance.addSource(id, it) }
    }

    private val audioTrack: AudioTrack by lazy {
        // Adding this instance's hash code gives each dispatcher its own track id, even when
        // several dispatchers share one source id.
        peerConnectionFactory.createAudioTrack("ARDAMSa$id" + hashCode(), audioSource)
    }

    override var state: AudioDispatcher.State = AudioDispatcher.State.UNINITIALIZED

    override fun init() {
        // The track is added to the stream only once, and calls after the first init are ignored.
        if (state != AudioDispatcher.State.UNINITIALIZED) return
        mediaStream.addTrack(audioTrack)
        state = AudioDispatcher.State.INITIALIZED
    }

    override fun start() {
        // noop
    }

    override fun stop() {
        // noop
    }

    override fun dispose() {
        // Dispose only runs after init and only once, so this dispatcher leaves the cached source
        // at most once; the source is disposed with its last user.
        if ((state == AudioDispatcher.State.UNINITIALIZED || state == AudioDispatcher.State.DISPOSED)) return
        state = AudioDispatcher.State.DISPOSED
        // Dispose errors are swallowed so that the track is still taken out of the stream.
        if (MediaSourceCache.instance.removeSource(id, audioSource)) runCatching { this.audioSource.dispose() }
        mediaStream.removeTrack(audioTrack)
        runCatching { audioTrack.dispose() }
    }
}
