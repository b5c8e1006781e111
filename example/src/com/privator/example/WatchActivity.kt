package com.privator.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.Stream
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomToken
import com.privator.core_av.view.PrivatorView

/**
 * The second participant: joins the same room with its own token, subscribes to the first remote
 * publisher it sees and plays it in a [PrivatorView]; leaves the room when it is closed.
 */
class WatchActivity : AppCompatActivity() {

    private lateinit var room: Room
    /**
     * Public so the host can read the frame size it renders.
     */
    lateinit var view: PrivatorView
        private set

    private val events = object : EventLog("watcher") {
        override fun onRemotePublisherJoined(stream: Stream) {
            super.onRemotePublisherJoined(stream)
            // Only the first remote publisher is subscribed. Later ones are logged but ignored
            // while a subscriber exists.
            if (room.subscribers.isNotEmpty()) return
            // this is the EventLog object, so the subscriber's events go to the same log.
            val subscriber = room.create(stream)
                .addSubscribeObserver(this)
                .setView(view) { view, remote -> view.play(remote) }
            room.subscribe(subscriber)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrivatorCoreAV.initWithDefaults(applicationContext)
        view = PrivatorView(this).also { setContentView(it) }
        view.addViewStatusObserver(events)
        room = Room.get(RoomToken(intent.getStringExtra(CallActivity.EXTRA_TOKEN)!!)).addRoomObserver(events)
        room.join()
    }

    override fun onDestroy() {
        room.leave()
        super.onDestroy()
    }
}
