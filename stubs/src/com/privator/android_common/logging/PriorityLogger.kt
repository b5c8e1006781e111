// Replacement written for this project for PriorityLogger of com.privator.android_common (the maker's shared library, not to be had).
package com.privator.android_common.logging

/**
 * Logger that lets a message through only when its level reaches [priority] (0 verbose, 1 debug,
 * 2 info, 3 warn, 4 error) and its target bit is in [getTarget]. A message let through goes to the
 * subclass's hook of the same level, `verbose/debug/info/warn/error(tag: String, message: String)`.
 *
 * @param priority the lowest level that is logged
 */
abstract class PriorityLogger(val priority: Int) {

    /**
     * Mask of the targets that are logged; this base logs none of its own.
     */
    open fun getTarget(): Int = 0

    fun verbose(target: Int, tag: String? = null, message: String) = log(0, "verbose", target, tag, message)
    fun debug(target: Int, tag: String? = null, message: String) = log(1, "debug", target, tag, message)
    fun info(target: Int, tag: String? = null, message: String) = log(2, "info", target, tag, message)
    fun warn(target: Int, tag: String? = null, message: String) = log(3, "warn", target, tag, message)
    fun error(target: Int, tag: String? = null, message: String) = log(4, "error", target, tag, message)

    private fun log(level: Int, hook: String, target: Int, tag: String?, message: String) {
        if (level < priority || (target and getTarget()) == 0) return
        // The hooks are declared by the subclasses, so the one of this level is looked up by name.
        val method = javaClass.getMethod(hook, String::class.java, String::class.java).apply { isAccessible = true }
        try {
            method.invoke(this, tag ?: DEFAULT_TAG, message)
        } catch (e: java.lang.reflect.InvocationTargetException) {
            throw e.targetException
        }
    }

    companion object {
        /** Tag given to the hooks for a message logged without one. */
        const val DEFAULT_TAG = "PriorityLogger"
    }
}
