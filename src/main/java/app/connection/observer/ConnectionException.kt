package app.connection.observer

/**
 * Custom connection exception carrying a message
 */
class ConnectionException(message: String) : Throwable(message)
