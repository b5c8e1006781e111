package app.capture.provider

import com.privator.core_av.capturer.video.provider.FrameProvider
import com.privator.core_av.capturer.video.provider.FrameProviderObserver
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The observers of a frame provider; an event reaches each of them, and an observer may remove
 * itself while it handles one.
 */
internal class FrameProviderObservers(
    private val observers: MutableCollection<FrameProviderObserver> = CopyOnWriteArrayList()
) : FrameProviderObserverCollection, MutableCollection<FrameProviderObserver> by observers {

    /**
     * The default CopyOnWriteArrayList iterates a snapshot. An observer that removes itself
     * mid-event neither throws nor makes others miss the event; one added during an event gets
     * only later events. A different collection passed in may not behave this way.
     */
    override fun onStart(provider: FrameProvider) = forEach { it.onStart(provider) }

    override fun onStop(provider: FrameProvider) = forEach { it.onStop(provider) }

    override fun onDispose(provider: FrameProvider) = forEach { it.onDispose(provider) }

    override fun onFailure(provider: FrameProvider, error: FrameProvider.Exception) = forEach { it.onFailure(provider, error) }
}
