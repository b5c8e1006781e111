package app.subscriber

import java.util.UUID

/**
 * A [Function0] that supplies a new random UUID string.
 *
 * Invoke it to retrieve a fresh UUID on each call.
 */
object UuidSupplier: Function0<String> {
    /**
     * Each call creates a new random version 4 UUID, so two calls never share a cached value.
     */
    override fun invoke() = UUID.randomUUID().toString()
}
