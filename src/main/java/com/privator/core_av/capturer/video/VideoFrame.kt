package com.privator.core_av.capturer.video

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * A single captured frame with its size, rotation and timestamp, and helpers to turn it into a
 * bitmap or a file. The factory defaults take the timestamp from the elapsed-realtime clock in
 * milliseconds converted to nanoseconds, so 1500 ms becomes 1,500,000,000 ns; this clock keeps
 * counting through deep sleep.
 */
interface VideoFrame {
    companion object {

        /**
         * Default compression quality for the overloads without a quality argument, on the usual 0
         * to 100 scale.
         */
        const val DEFAULT_COMPRESSION_RATE = 80

        /**
         * Create a YUV frame from a buffer in NV21 format
         *
         * @param buffer the frame buffer
         * @param width the frame width
         * @param height the frame height
         * @param rotation the rotation to be eventually applied to the frame
         * @param timestamp the timestamp in nanos
         */
        fun create(
            buffer: ByteBuffer,
            width: Int,
            height: Int,
            rotation: Int = 0,
            timestamp: Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())
        ): YuvFrame = YuvFrame(buffer, ImageFormat.NV21, width, height, rotation, timestamp)

        /**
         * Create a YUV frame from an existing bitmap
         *
         * @param bitmap the bitmap as frame data
         * @param timestamp the timestamp in nanos
         */
        fun create(
            bitmap: Bitmap,
            timestamp: Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())
        ): YuvFrame = YuvFrame(bitmap, timestamp)
    }

    /**
     * Returns the frame timestamp in nanos
     */
    val timestamp: Long

    /**
     * Returns the frame as byte array
     *
     * @return byte array representation
     */
    fun getByteArray(): ByteArray

    /**
     * Returns the YuvImage image underling the YUVFrame
     *
     * @return the [YuvImage] encapsulated in the YUVFrame object
     */
    fun get(): YuvImage

    /**
     * Frame width in pixels, as stored, before any rotation is applied.
     */
    val width: Int

    /**
     * Rotation to apply when displaying the frame; it is not applied to the stored data.
     */
    val rotation: Int

    val height: Int

    /**
     * Convert the video frame to a [Bitmap]
     *
     * @property cutRegion The region to be cut on the frame
     * @property quality   The compression quality
     * @property onSuccess the success callback
     * @property onError   the error callback
     */
    fun writeToBitmap(cutRegion: Rect, quality: Int, onSuccess: (Bitmap) -> Unit, onError: (String) -> Unit)

    /**
     * Convert the video frame to a [Bitmap]
     *
     * @property onSuccess the success callback
     * @property onError   the error callback
     */
    fun writeToBitmap(onSuccess: (Bitmap) -> Unit, onError: (String) -> Unit) {
        // Converts the whole frame, a region from (0, 0) to (width, height), at the default
        // quality.
        writeToBitmap(Rect(0, 0, width, height), DEFAULT_COMPRESSION_RATE, onSuccess, onError)
    }

    /**
     * Write the video frame to a file
     *
     * @property path        The file path
     * @property cutRegion The region to be cut on the frame
     * @property quality     The compression quality
     * @property onSuccess the success callback
     * @property onError   the error callback
     */
    fun writeToFile(path: String, cutRegion: Rect, quality: Int, onSuccess: (File) -> Unit, onError: (String) -> Unit)

    /**
     * Write the video frame to a file
     *
     * @property path        The file path
     * @property onSuccess the success callback
     * @property onError   the error callback
     */
    fun writeToFile(path: String, onSuccess: (File) -> Unit, onError: (String) -> Unit) {
        // Writes the whole frame at the default quality; a 640x480 frame uses the region (0, 0,
        // 640, 480).
        writeToFile(path, Rect(0, 0, width, height), DEFAULT_COMPRESSION_RATE, onSuccess, onError)
    }
}
