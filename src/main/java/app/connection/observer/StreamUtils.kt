package app.connection.observer

import android.annotation.TargetApi
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.networking.internal.models.PublishedStreamDescription
import com.privator.core_av.networking.models.MuteStreamOption
import com.privator.core_av.room.RoomInfo
import com.privator.core_av.room.RoomType
import com.privator.core_av.room.RoomUser
import com.google.gson.JsonPrimitive
import com.google.gson.internal.LinkedTreeMap
import org.json.JSONObject

/**
 * Convert a [PublishedStreamDescription] into a [Stream] object
 *
 * @return the resulting stream
 */
fun PublishedStreamDescription.toStream() = (PrivatorCoreAV.instance!! as PrivatorCoreAV).run {

    // A usrObj map from Gson is turned into a JSONObject so toString gives JSON. Any other usrObj
    // value is used as it is, and baseUser is used only when usrObj is absent.
    val usrObj = (attributes?.get("usrObj") as? LinkedTreeMap<*, *>)?.let { JSONObject(it as Map<*, *>) }
        ?: attributes?.get("usrObj") ?: attributes?.get("baseUser")

    // When no user object is found, usrObj.toString() gives "null", Gson returns null and a
    // default RoomUser is used.
    val user = gson.fromJson(usrObj.toString(), RoomUser::class.java) ?: RoomUser()

    // A missing alias keeps the one parsed from the user object.
    attributes?.get("userAlias")?.let { user.userAlias = it.toString() }

    // A stream counts as screenshare if either the name attribute or the screen flag says so. The
    // same rule holds for broadcast.
    val isScreenshare = attributes?.get("name")?.toString() == "screensharing" || screen

    val isBroadcast = attributes?.get("broadcast")?.toString() == "true" || broadcast

    Stream(true).apply {
        // The id must be non-null; a missing id throws here.
        this.streamId = this@toStream.id!!
        this.roomUser = user
        this.isScreenshare = isScreenshare
        this.isBroadcast = isBroadcast
        this.isAudioMuted = this@toStream.audioMuted
        this.isVideoMuted = this@toStream.videoMuted
        this.attributes = this@toStream.attributes
        this.hasAudio = this@toStream.hasAudio
        this.hasVideo = this@toStream.hasVideo
        // hasData only records whether data is present, not what it holds.
        this.hasData = this@toStream.data != null
    }
}

/**
 * Convert a [Stream] into a [PublishedStreamDescription] object
 *
 * @param muteStreamOption to notify new state of stream
 * @return the resulting published stream description
 */
fun Stream.toPublishedStreamDescription(muteStreamOption: MuteStreamOption?) = PublishedStreamDescription().apply {
    audio = JsonPrimitive(this@toPublishedStreamDescription.hasAudio)
    video = JsonPrimitive(this@toPublishedStreamDescription.hasVideo)
    id = this@toPublishedStreamDescription.streamId
    screen = this@toPublishedStreamDescription.isScreenshare
    broadcast = this@toPublishedStreamDescription.isBroadcast
    // Mute flags are set only when an option is given; otherwise they keep the defaults of a new
    // description.
    muteStreamOption?.let {
        this.audioMuted = it.audio
        this.videoMuted = it.video
    }
}

/**
 * Check if device is connected to a network
 *
 * @param context of type [Context]
 */
fun isNetworkConnected(context: Context) =
    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected
        ?: false

/**
 * Check if device is connected to a mobile network
 *
 * @param context of type [Context]
 */
fun isMobileConnected(context: Context) = isNetworkTypeConnected(context, ConnectivityManager.TYPE_MOBILE)

/**
 * Check if device is connected to a wifi network
 *
 * @param context of type [Context]
 */
fun isWifiConnected(context: Context) = isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI)

/**
 * Check if device is connected to a network by type
 *
 * @param context of type [Context]
 * @param type to check
 */
private fun isNetworkTypeConnected(context: Context, type: Int): Boolean {

    val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Below API 21 the per-type lookup is used; from 21 on every network is scanned, because one
    // type can have several networks.
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        connMgr.getNetworkInfo(type)?.isConnected ?: false
    } else hasConnectedNetworkOfType(connMgr, type)

}

/**
 * Check if device is connected to a network by type
 *
 * @param connMgr to use
 * @param type to check
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
private fun hasConnectedNetworkOfType(connMgr: ConnectivityManager, type: Int): Boolean {
    for (network in connMgr.allNetworks) {
        val networkInfo = connMgr.getNetworkInfo(network)

        // The first connected network of the asked type is enough. When no networks exist, this
        // gives false.
        if (networkInfo != null && networkInfo.type == type && networkInfo.isConnected) {
            return true
        }
    }

    return false
}

/**
 * convert a [RoomUser] and a [Stream] into a [PublishedStreamDescription] object
 *
 * @param roomUser to use
 * @param stream to convert
 * @param roomInfo referred room
 * @return the resulting published stream description
 * @see PublishedStreamDescription
 */
fun toRoomPublishedStreamDescription(roomUser: RoomUser, stream: Stream, roomInfo: RoomInfo) = (PrivatorCoreAV.instance!! as PrivatorCoreAV).run {

    PublishedStreamDescription().apply {
        id = stream.streamId
        // RELAY rooms are marked p2p and o2o. Every other room type is marked erizo and mtm.
        state = if (roomInfo.roomType == RoomType.RELAY) "p2p" else "erizo"
        audio = JsonPrimitive(stream.hasAudio)
        video = JsonPrimitive(stream.hasVideo)
        audioMuted = stream.isAudioMuted
        videoMuted = stream.isVideoMuted
        screen = stream.isScreenshare
        broadcast = stream.isBroadcast
        // The user is written under both usrObj and userObj. A null room id or alias becomes an
        // empty string.
        attributes = hashMapOf(
            "roomInfo" to (roomInfo.roomId ?: ""),
            "type" to if (roomInfo.roomType == RoomType.RELAY) "o2o" else "mtm",
            "name" to "android",
            "userAlias" to (roomUser.userAlias ?: ""),
            "usrObj" to gson.toJson(roomUser),
            "userObj" to gson.toJson(roomUser)
        )
    }
}
