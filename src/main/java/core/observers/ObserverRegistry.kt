package core.observers

import app.webrtc.util.executeOnMain
import com.privator.core_av.PrivatorCoreAV

/**
 * Represents an open ObserverRegistry class that allows observation by other classes
 *
 * @param T Type of resource to observe
 * @constructor Create empty Observer registry
 */
@Suppress("unused")
open class ObserverRegistry<T> {

    var observers: MutableList<T> = ArrayList()

    val coreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV

    /**
     * Add an observer to be notified about some events
     *
     * @param observer the object instance that has to be used to handle the notification
     */
    open fun addObserver(observer: T) {
        // Changes are posted to the main thread, so the list
        // is only changed there and only after this call returns.
        coreAV.executor.executeOnMain {
            observers.add(observer)
        }
    }

    /**
     * Remove an observer
     *
     * @param observer The object instance to be removed from observers
     */
    open fun removeObserver(observer: T) {
        coreAV.executor.executeOnMain {
            // Only the first equal entry is removed, so an observer added twice needs two
            // removals.
            val index = observers.indexOf(observer)
            if (index < 0) return@executeOnMain
            observers.removeAt(index)
        }
    }

    /**
     * Remove all observers connected to this Base class
     *
     */
    open fun removeAllObservers() {
        coreAV.executor.executeOnMain {
            observers.clear()
        }
    }
}
