package com.privator.core_av.room

import android.Manifest
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.BaseUser
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.addCamera
import com.privator.core_av.capturer.CapturerFactory
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherObserver
import com.privator.core_av.subscriber.SubscriberObserver
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** Test support: what the SDK tells one participant, each callback's name and arguments in order */
class Events {
    /**
     * A copy-on-write list lets the test filter it while callbacks append to it.
     */
    val list = CopyOnWriteArrayList<Pair<String, List<Any?>>>()
    /**
     * One proxy implements all three observer interfaces, so a room, a publisher and its
     * subscribers can share one Events, and their callbacks land in a single ordered list.
     */
    private val proxy = Proxy.newProxyInstance(RoomObserver::class.java.classLoader,
        arrayOf(RoomObserver::class.java, PublisherObserver::class.java, SubscriberObserver::class.java)) { self, method, args ->
        when (method.name) {
            "equals" -> self === args[0]
            "hashCode" -> System.identityHashCode(self)
            "toString" -> "Events"
            else -> { list += method.name to (args?.toList() ?: emptyList()); null }
        }
    }
    val room get() = proxy as RoomObserver
    val publisher get() = proxy as PublisherObserver
    val subscriber get() = proxy as SubscriberObserver

    /** The last argument of each [name] callback, e.g. the states of onRoomStateChanged */
    fun values(name: String) = list.filter { it.first == name }.map { it.second.lastOrNull() }

    /**
     * A Publisher argument prints as "publisher", so failure messages don't carry the publisher's
     * own toString.
     */
    override fun toString() = list.joinToString { "${it.first}${it.second.map { a -> if (a is Publisher) "publisher" else a }}" }
}

/** One participant: the room of [token], observed by [events] */
class Member(token: String) {
    val events = Events()
    val room = Room.get(RoomToken(token)).addRoomObserver(events.room)
}

/** Runs the main looper until [condition] holds, failing after [timeoutMs] */
fun waitFor(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) =
    check(com.privator.core_av.waitFor(timeoutMs, condition)) { "timed out waiting for $what" }

/** The SDK initialised, on a device with a front camera and its permissions granted */
fun setUpDevice() {
    val app = RuntimeEnvironment.getApplication()
    PrivatorCoreAV.initWithDefaults(app)
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    addCamera()
}

/** A publisher of a started camera and microphone, observed by [events] and published in [room] */
fun publishCamera(activity: AppCompatActivity, room: Room, events: Events, prepare: (Publisher) -> Unit = {}): Publisher {
    // The capturer is started before it is given to the publisher.
    val capturer = CapturerFactory(activity) { video = camera(); audio = default() }.create().apply { start() }
    val publisher = room.create(BaseUser("alice", "Alice")).setCapturer(capturer).addPublisherObserver(events.publisher)
    // prepare runs before publish, so whatever it sets on the publisher is in place when the room
    // publishes it.
    prepare(publisher)
    room.publish(publisher)
    return publisher
}
