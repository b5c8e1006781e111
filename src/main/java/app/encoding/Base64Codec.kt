package app.encoding

import android.util.Base64

/**
 * Base64 of byte arrays, with the flags of [Base64]
 */
object Base64Codec {
    fun decode(input: ByteArray?, flags: Int): ByteArray = Base64.decode(input, flags)

    fun encode(input: ByteArray?, flags: Int): ByteArray = Base64.encode(input, flags)
}
