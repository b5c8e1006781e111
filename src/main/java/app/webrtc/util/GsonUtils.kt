/*
 * Gson helpers that parse JSON from a file or from an unescaped string into a given class, and
 * turn any object into an org.json JSONObject.
 */
package app.webrtc.util

import com.privator.core_av.PrivatorCoreAV
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.internal.Primitives
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Type
import java.nio.charset.Charset

@Throws(JsonSyntaxException::class)
fun <T> Gson.fromJsonFile(file: File, classOfT: Class<T>): T? {
   val parsed = fromJson<Any?>(file.toString(Charset.defaultCharset()), classOfT as Type)
   // Primitives.wrap lets a primitive class such as int.class cast the boxed parsed value.
   return Primitives.wrap(classOfT).cast(parsed)
}

@Throws(JsonSyntaxException::class)
fun <T> Gson.fromUnescapedJson(jsonBase64: String, classOfT: Class<T>): T {
   val parsed = fromJson<Any?>(jsonBase64.unescapeJson(), classOfT as Type)
   return Primitives.wrap(classOfT).cast(parsed)!!
}

fun Gson.toJSON(obj: Any): JSONObject = JSONObject((PrivatorCoreAV.instance!! as PrivatorCoreAV).gson.toJson(obj))
