/*
 * Returns the first map entry whose value matches the predicate, or null if none does.
 */
package app.webrtc.util

fun <K, V> Map<out K, V>.firstOrNull(predicate: (V) -> Boolean) = entries.firstOrNull {
   predicate(it.value)
}
