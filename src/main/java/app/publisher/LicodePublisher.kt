package app.publisher

import app.webrtc.listener.StreamListener
import com.privator.core_av.Stream
import java.util.UUID

class LicodePublisher {

    /**
     * Both callbacks are empty, so stream events passed here are ignored.
     */
    class StreamObserverAdapter : StreamListener {
        override fun onStreamAdded(stream: Stream) {}
        override fun onStreamRemoved(stream: Stream) {}
    }

    /**
     * Each call returns a new random UUID string.
     */
    internal object UuidFactory : (() -> String) {
        override fun invoke(): String = UUID.randomUUID().toString()
    }

}
