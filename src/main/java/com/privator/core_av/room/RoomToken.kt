package com.privator.core_av.room

import com.privator.core_av.PrivatorCoreAV
import app.webrtc.util.fromUnescapedJson

data class RoomToken (var token: String) {
    internal val url: String?
    internal val host: String
    internal val signature: String
    internal val socketPath: String?
    internal val secure: Boolean
    internal val tokenId: String

    init {
        // Throws if the core instance has not been created yet, so a token can only be built after
        // PrivatorCoreAV is set up.
        val privatorCoreAV = PrivatorCoreAV.instance!! as PrivatorCoreAV
        val gson = privatorCoreAV.gson
        // The token's UTF-8 bytes are serialized to JSON and then parsed back into the token fields
        val encoded = gson.toJson(token.toByteArray())
        val roomToken = privatorCoreAV.gson.fromUnescapedJson(encoded, RoomToken::class.java)
        signature = roomToken.signature
        tokenId = roomToken.tokenId
        secure = roomToken.secure
        host = roomToken.host
        url = if (roomToken.secure) "https://$host" else "http://$host"
        // A null or blank socket path yields null; otherwise "/socket.io" is appended, for example
        // "/x" becomes "/x/socket.io".
        socketPath = if (roomToken.socketPath.isNullOrBlank()) null else roomToken.socketPath + "/socket.io"
    }
}
