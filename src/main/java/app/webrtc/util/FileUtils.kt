/*
 * Loads a class-loader resource as a File, copies a named asset into the app cache directory, and
 * reads a whole file into a String with a given charset.
 */
package app.webrtc.util

import android.content.Context
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset

fun getResourceFile(obj: Any, fileName: String) = obj.javaClass.classLoader!!
   .getResource(fileName)
   .let { File(it.path) }

fun copyAssetToCache(context: Context, fileName: String): File {
   val file = File(context.cacheDir, fileName)
   try {
      val input = context.assets.open(fileName)
      // If the cache file cannot be opened, the already open asset stream is closed before the
      // error is rethrown.
      val output = try { FileOutputStream(file) } catch (e: Throwable) { input.close(); throw e }
      try {
         input.copyTo(output)
      } finally {
         input.close()
         output.close()
      }
      return file
   } catch (e: IOException) {
      throw IOException("Could not open file", e)
   }
}

@Throws(IOException::class)
fun File.toString(encoding: Charset): String {
   val bytes = ByteArray(length().toInt())
   val stream = BufferedInputStream(FileInputStream(this))
   // readFully fills the buffer sized from length(), and use closes the wrapped streams.
   DataInputStream(stream).use { it.readFully(bytes) }
   return String(bytes, encoding)
}
