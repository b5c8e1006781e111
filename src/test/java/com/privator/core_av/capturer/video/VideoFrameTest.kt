/*
 * Tests VideoFrame made from NV21 bytes and from a Bitmap. It checks size, rotation, timestamp and
 * bytes, conversion of a region to a Bitmap, and JPEG output to a file, with bad input going to
 * the error callback. It also checks that toYuvFrame turns a rotated WebRTC frame upright.
 */
package com.privator.core_av.capturer.video

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import app.capture.frame.toYuvFrame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.webrtc.NV21Buffer
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class VideoFrameTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * result is read right after the call, so this helper expects the success callback to run
     * before writeToBitmap returns.
     */
    private fun bitmapOf(frame: VideoFrame, region: Rect = Rect(0, 0, frame.width, frame.height)): Bitmap {
        var result: Bitmap? = null
        frame.writeToBitmap(region, 90, { result = it }, { throw AssertionError(it) })
        return result!!
    }

    /**
     * Allows up to 2 levels of difference per channel for rounding in the YUV to RGB conversion.
     */
    private fun assertGray(level: Int, pixel: Int) =
        listOf(Color.red(pixel), Color.green(pixel), Color.blue(pixel)).forEach { assertEquals(level.toDouble(), it.toDouble(), 2.0) }

    /** Writes the frame as a JPEG, and a bad region or path reaches onError instead */
    private fun checkFile(frame: VideoFrame) {
        var file: File? = null
        frame.writeToFile(File(folder.root, "frame.jpg").path, { file = it }, { throw AssertionError(it) })
        val bytes = file!!.readBytes()
        // A JPEG starts with the bytes FF D8.
        assertTrue("a JPEG", bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())

        val errors = mutableListOf<String>()
        frame.writeToFile(File(folder.root, "no/such/dir/frame.jpg").path, { throw AssertionError("written to a bad path") }) { errors += it }
        // A region 2 pixels wider than the frame and one starting at x -1 both go to onError; with
        // the bad path, that makes 3 errors.
        frame.writeToBitmap(Rect(0, 0, frame.width + 2, frame.height), 80, { throw AssertionError("a region outside the frame") }) { errors += it }
        frame.writeToFile(File(folder.root, "b.jpg").path, Rect(-1, 0, 2, 2), 80, { throw AssertionError("a region outside the frame") }) { errors += it }
        assertEquals(3, errors.size)
    }

    @Test
    fun nv21Frame() {
        // 4x4: left half white (Y 235), right half black (Y 16); neutral chroma
        val nv21 = ByteArray(4 * 4 * 3 / 2) { i -> if (i < 16) (if (i % 4 < 2) 235 else 16).toByte() else 128.toByte() }
        val frame = VideoFrame.create(ByteBuffer.wrap(nv21), 4, 4, rotation = 90, timestamp = 7L)

        // Rotation is stored, not applied: the bytes come back unchanged, and width and height
        // stay 4 and 4.
        assertArrayEquals(nv21, frame.getByteArray())
        assertEquals(listOf(4, 4, 90), listOf(frame.width, frame.height, frame.rotation))
        assertEquals(7L, frame.timestamp)
        val image = frame.get()
        assertEquals(listOf(ImageFormat.NV21, 4, 4), listOf(image.yuvFormat, image.width, image.height))
        assertArrayEquals(nv21, image.yuvData)

        val whole = bitmapOf(frame)
        assertEquals(listOf(4, 4), listOf(whole.width, whole.height))
        // Video-range Y 235 comes out as full white 255 and Y 16 as 0.
        assertGray(255, whole.getPixel(0, 0))
        assertGray(0, whole.getPixel(3, 3))
        // Rect(2, 1, 4, 3) covers columns 2 and 3 and rows 1 and 2, all in the black half, giving
        // a 2x2 bitmap.
        val right = bitmapOf(frame, Rect(2, 1, 4, 3))
        assertEquals(listOf(2, 2), listOf(right.width, right.height))
        assertGray(0, right.getPixel(0, 0))

        checkFile(frame)
    }

    @Test
    fun bitmapFrame() {
        val bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE); setPixel(3, 1, Color.BLACK) }
        val frame = VideoFrame.create(bitmap, timestamp = 5L)

        assertEquals(listOf(4, 2, 0), listOf(frame.width, frame.height, frame.rotation))
        assertEquals(5L, frame.timestamp)
        val bytes = frame.getByteArray()
        // A 4x2 bitmap gives 8 Y bytes and 4 chroma bytes, 12 in all.
        assertEquals(4 * 2 * 3 / 2, bytes.size)
        // BT.601 luma: white 235, black 16; chroma of white is neutral
        assertEquals(235, bytes[0].toInt() and 0xff)
        // Index 7 is the last Y byte, pixel (3,1), which was set black. Index 8 is the first
        // chroma byte, for the all-white block at columns 0 and 1.
        assertEquals(16, bytes[7].toInt() and 0xff)
        assertEquals(128, bytes[8].toInt() and 0xff)
        assertEquals(listOf(4, 2), frame.get().let { listOf(it.width, it.height) })

        val region = bitmapOf(frame, Rect(2, 0, 4, 2))
        // Columns 2 and 3 come back as a 2x2 bitmap: its (0,0) is the white source pixel (2,0) and
        // its (1,1) is the black (3,1).
        assertEquals(listOf(2, 2, Color.WHITE, Color.BLACK), listOf(region.width, region.height, region.getPixel(0, 0), region.getPixel(1, 1)))

        checkFile(frame)
    }

    @Test
    fun trackFrameIsTurnedUpright() {
        // A 4x2 frame of a track, a quarter turned: its bytes are turned, so no rotation is left
        val frame = org.webrtc.VideoFrame(NV21Buffer(ByteArray(4 * 2 * 3 / 2), 4, 2, null), 90, 3L).toYuvFrame()
        // The quarter turn swaps 4x2 into 2x4 and leaves rotation 0.
        assertEquals(listOf(2, 4, 0), listOf(frame.width, frame.height, frame.rotation))
    }
}
