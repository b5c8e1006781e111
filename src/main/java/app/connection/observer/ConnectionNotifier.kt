package app.connection.observer

import core.observers.ObserverRegistry
import app.webrtc.util.executeOnMain

/**
 * Notifies state changes to [ConnectionObserver] registered.
 * Provide default behavior to notify changes on main thread
 * by implementing [ConnectionObserver]
 */
open class ConnectionNotifier<T : ConnectionObserver> :
    ObserverRegistry<T>(), ConnectionObserver {

    /**
     * Observer callbacks are posted to the main thread, so this returns
     * before any registered observer has been called.
     */
    override fun onConnecting() {
        executeOnMain(coreAV.executor, NotifyConnectingTask())
    }

    override fun onConnected() {
        executeOnMain(coreAV.executor, NotifyConnectedTask())
    }

    override fun onDisconnected() {
        executeOnMain(coreAV.executor, NotifyDisconnectedTask())
    }

    /**
     * Each notification is an inner class so it iterates the registry's current observers at the
     * moment the main thread runs it, not when it was posted.
     */
    private inner class NotifyConnectingTask : () -> Unit {

        override fun invoke() {
            notifyObservers()
        }

        private fun notifyObservers() {
            observers.forEach { it.onConnecting() }
        }
    }

    private inner class NotifyConnectedTask : () -> Unit {

        override fun invoke() {
            notifyObservers()
        }

        private fun notifyObservers() {
            observers.forEach { it.onConnected() }
        }
    }

    private inner class NotifyDisconnectedTask : () -> Unit {

        override fun invoke() {
            notifyObservers()
        }

        private fun notifyObservers() {
            observers.forEach { it.onDisconnected() }
        }
    }
}
