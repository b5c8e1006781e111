/*
 * Joins the room named by the EXTRA_TOKEN extra when it is created and leaves it in onDestroy.
 * Publishing waits for onRoomEnter. Then a camera and default-audio capturer is started and
 * published as "alice", shown in the activity's view. publisher stays null until that point, and
 * ExampleHost polls it.
 */
package com.privator.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.privator.core_av.BaseUser
import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.capturer.CapturerFactory
import com.privator.core_av.publisher.Publisher
import com.privator.core_av.room.Room
import com.privator.core_av.room.RoomToken
import com.privator.core_av.view.VideoStreamView

/**
 * The first participant: joins the room with the token it is started with, shows its camera in a
 * [VideoStreamView] and publishes it; leaves the room when it is closed.
 */
class CallActivity : AppCompatActivity() {

    private lateinit var room: Room
    private lateinit var view: VideoStreamView
    var publisher: Publisher? = null
        private set

    /**
     * super runs first, so the entry is logged before publish starts.
     */
    private val events = object : EventLog("caller") {
        override fun onRoomEnter() {
            super.onRoomEnter()
            publish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PrivatorCoreAV.initWithDefaults(applicationContext)
        view = VideoStreamView(this).also { setContentView(it) }
        view.addViewStatusObserver(events)
        // The !! throws when the activity is started without the token extra.
        room = Room.get(RoomToken(intent.getStringExtra(EXTRA_TOKEN)!!)).addRoomObserver(events)
        room.join()
    }

    private fun publish() {
        val capturer = CapturerFactory(this) {
            video = camera()
            audio = default()
        }.create()
        // The capturer is started before the publisher that uses it is created.
        capturer.start()
        publisher = room.create(BaseUser("alice", "Alice"))
            .setCapturer(capturer)
            .addPublisherObserver(events)
            .setView(view) { view, stream -> view.play(stream) }
        room.publish(publisher!!)
    }

    override fun onDestroy() {
        room.leave()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_TOKEN = "token"
    }
}
