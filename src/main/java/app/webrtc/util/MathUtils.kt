/*
 * Divides as a Double: 7.divide(2) is 3.5, and dividing by zero gives Infinity or NaN instead of
 * throwing.
 */
package app.webrtc.util

fun Int.divide(i: Int) = div(i.toDouble())
