package com.privator.core_av.view

/**
 * How a [StreamView] fits the video in its area
 */
enum class ScaleType {
    /** The whole frame is shown, bars fill the rest */
    FIT,
    /** The frame fills the view, cropped where it overflows */
    FILL,
    /** Between fit and fill */
    BALANCED
}
