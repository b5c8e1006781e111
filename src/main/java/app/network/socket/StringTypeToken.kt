package app.network.socket

import com.google.gson.reflect.TypeToken

/**
 * Type token for Gson to parse a String reply.
 */
internal class StringTypeToken: TypeToken<String>()
