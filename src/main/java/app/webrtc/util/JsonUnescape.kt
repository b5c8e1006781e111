/*
 * Removes every backslash and the quotes around braces, so "{\"a\":1}" becomes {"a":1}.
 */
package app.webrtc.util

fun String.unescapeJson(): String =
   this
      .replace("\\", "")
      .replace("\"{", "{")
      .replace("}\"", "}")
