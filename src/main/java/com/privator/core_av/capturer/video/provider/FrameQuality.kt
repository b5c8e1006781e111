package com.privator.core_av.capturer.video.provider

/**
 * Size and frame rate of a video capture
 */
data class FrameQuality(val width: Int = 640, val height: Int = 480, val fps: Int = 30)
