package app.connection.observer

/**
 * @param F of - [ConnectionObserver] into observer will be registered
 * @param T of - [ConnectionNotifier] into internal notifier will extend
 *
 * Observable contract for objects that has connection state. It defines the
 * base api to connect, disconnect and monitor connection state
 */
interface ObservableConnection<F : ConnectionObserver, T : ConnectionNotifier<F>> {

    /**
     * the current state of connection
     */
    var state: ConnectionState

    /**
     * @return the internal connection notifier used for notify changes on observers
     */
    var observers: T

    /**
     * This method must open the connection
     */
    fun connect()

    /**
     * This method must close the connection
     */
    fun disconnect()

    /**
     * This method must add observer to receive connection state changes
     *
     * @param observer of type [F] into observer will be registered
     */
    fun addObserver(observer: F)

    /**
     * This method must remove observer from listening connection state changes
     *
     * @param observer of type [F] into observer will be unregistered
     */
    fun removeObserver(observer: F)
}
