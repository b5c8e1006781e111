/*
 * Gson type adapter for byte arrays. Writing Base64-decodes the bytes and emits them as a UTF-8
 * string. Reading takes the string's bytes and returns them Base64-encoded.
 */
package app.json.adapters

import android.util.Base64
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import kotlin.text.Charsets

class Base64ByteArrayAdapter : TypeAdapter<ByteArray>() {
    override fun write(out: JsonWriter?, value: ByteArray?) {
        val result = Base64.decode(value, Base64.DEFAULT).toString(Charsets.UTF_8)
        out?.value(result)
    }

    override fun read(input: JsonReader?): ByteArray {
        val result = input?.nextString()
        val asByteArray = result?.toByteArray()
        return Base64.encode(asByteArray, Base64.DEFAULT)
    }
}
