package app.connection.observer

/**
 * Defines connection states
 */
enum class ConnectionState {

    /**
     * Represents a disconnected state
     */
    DISCONNECTED,

    /**
     * Represents a connecting state
     */
    CONNECTING,

    /**
     * Represents a connected state
     */
    CONNECTED,

    /**
     * Represents a reconnecting state
     */
    RECONNECTING
}
