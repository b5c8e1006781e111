package app.connection.observer

/**
 * Defines how the objects that has a connection behavior must notify its
 * connection state changes
 */
interface ConnectionObserver {

    /**
     * This method is called when the object enter into connection process
     * and must notify that proper event.
     */
    fun onConnecting()

    /**
     * This method is called when the object establish a connection
     */
    fun onConnected()

    /**
     * This method is called when the object closes connection
     */
    fun onDisconnected()
}
