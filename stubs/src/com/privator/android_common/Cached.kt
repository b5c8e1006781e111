// Replacement written for this project for the cached delegate of com.privator.android_common (the maker's shared library, not to be had).
package com.privator.android_common

import kotlin.reflect.KProperty

/**
 * A value computed by [initializer] when it is first read, unless a value was set before; a set
 * value replaces it.
 */
class Cached<T>(private val initializer: () -> T) {
    private var value: Any? = NONE

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun get(): T {
        if (value === NONE) value = initializer()
        return value as T
    }

    @Synchronized
    fun set(value: T) {
        this.value = value
    }

    private object NONE
}

/**
 * Delegate for a property whose value is computed by [initializer] when it is first read.
 */
fun <T> cached(initializer: () -> T): Cached<T> = Cached(initializer)

operator fun <T> Cached<T>.getValue(thisRef: Any?, property: KProperty<*>): T = get()

operator fun <T> Cached<T>.setValue(thisRef: Any?, property: KProperty<*>, value: T) = set(value)
