package app.capture.screen

import androidx.annotation.FloatRange
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * ResolutionMatcher attempts to find the closest multiple of 16 resolution to a given target output resolution.\n
 * Used in case the input source shape (aspect ratio) does not match the one of the
 * requested output resolution.\n
 * Search algorithm:
 * - Starts from the width matching requestedWidth/16*16 (rounded down to a multiple of 16)
 * - Computes the score of the closest multiple of 16 top and lower from the height corresponding to the current width
 * and the requested width/height ratio.
 * - Increase toward the maximum width of the input resolution until the size is beyond the maximum allowed or scaling
 * is not allowed for the current score or the width.
 * - Decrease from the requested width until the width is below 16 or scaling down is not allowed for the current
 * score or the width.
 *
 * The scoring system is based on:
 *  - square root module (area/s) of the resolution's difference from the requested one
 *  - amount of ceiled pixels (black pixels added)
 *  - amount of floored pixels (pixels discarded)
 *
 * Each factor can be adjusted by using the associated scale penalty factors.
 *
 * @param targetWidth width of the requested output resolution (default to 720)
 * @param targetHeight height of the requested output resolution (default to 1280)
 * @param weight penalties associated to scale up/down, cropped out pixels, filled black pixels
 */
internal class ResolutionMatcher(private val targetWidth: Int = 720, private val targetHeight: Int = 1280, private val weight: ScoreWeight = ScoreWeight(1/1f, 3/1f, 10/1f, 30/1f)) {

    /**
     * Side of the square with the target area, e.g. 720x1280 gives about 960; area penalties
     * compare against it.
     */
    private val targetSide = sqrt(targetWidth * targetHeight.toFloat())

    /**
     * Allow scaling up if squared pixels are lower than the target res. + a margin deriving from the score
     */
    private fun isScaleUpAllowed(width: Int, height: Int, lowestScore: Float) = (lowestScore / weight.positiveScaleFactor + 1) * targetSide >= sqrt(width * height.toFloat())

    /**
     * Allow scaling down if squared pixels are higher than the target res. - a max threshold deriving from the score
     */
    private fun isScaleDownAllowed(width: Int, height: Int, lowestScore: Float) = (1 - lowestScore / weight.negativeScaleFactor) * targetSide <= sqrt(width * height.toFloat())
    private fun scoreUpscale(width: Float, height: Float, ceilHeight: Int) = pixelAreaPenalty(sqrt(width * ceilHeight)) + upscalePenalty(height, ceilHeight)
    private fun scoreDownscale(width: Float, height: Float, floorHeight: Int) = pixelAreaPenalty(sqrt(width * floorHeight)) + downscalePenalty(height, floorHeight)

    /**
     * Penalty score associated to the filled black pixels.
     */
    private fun upscalePenalty(height: Float, ceilHeight: Int) = (ceilHeight - height)  / ceilHeight * 100 * weight.blackPixelFactor

    /**
     * Penalty score associated to the cut pixels.
     */
    private fun downscalePenalty(height: Float, floorHeight: Int) = (height - floorHeight) / floorHeight * 100 * weight.cutPixelFactor

    /**
     * Penalty score associated to the amount of surface increased/decreased scaling up/down at fixed ratio.
     */
    private fun pixelAreaPenalty(currentSquarePixels: Float) = if (currentSquarePixels > targetSide) (currentSquarePixels - targetSide) / targetSide * 100 * weight.positiveScaleFactor else (targetSide -currentSquarePixels) / targetSide * 100 * weight.negativeScaleFactor

    /**
     * Both helpers return exact multiples, e.g. 1272 gives 1280 up and 1264 down with a multiple
     * of 16.
     */
    private fun roundUpTo(value: Float, multiple : Int) = ceil(value / multiple).toInt() * multiple
    private fun roundDownTo(value: Float, multiple : Int) = floor(value / multiple).toInt() * multiple

    /**
     * Returns the input size unchanged only if no candidate scores below Float.MAX_VALUE.
     */
    fun findBestResolution(width: Int, height: Int): Resolution {

        var bestWidth = width
        var bestHeight = height
        var bestScore = Float.MAX_VALUE

        // compute ratio
        val ratio: Float = width / height.toFloat()
        // Integer division rounds the target width down to a multiple of 16, e.g. 730 becomes 720.
        var newWith = targetWidth / 16 * 16
        var newHeightCeil: Int
        var newHeightFloor: Int
        var curScoreUpscale: Float
        var curScoreDownscale: Float
        do {
            // Keeps the input aspect ratio, so only the height rounding introduces distortion.
            val scaledHeight = newWith / ratio

            newHeightCeil = roundUpTo(scaledHeight, 16) // find closest multiples of 16 to the expected scaled height
            newHeightFloor = roundDownTo(scaledHeight, 16)

            curScoreUpscale = scoreUpscale(newWith.toFloat(), scaledHeight, newHeightCeil)
            curScoreDownscale = scoreDownscale(newWith.toFloat(), scaledHeight, newHeightFloor)

            // Strict comparison keeps the earlier candidate on ties, and the downscale check runs
            // second so it wins only if strictly better.
            if (curScoreUpscale < bestScore) {
                bestWidth = newWith
                bestHeight = newHeightCeil
                bestScore = curScoreUpscale
            }

            if (curScoreDownscale < bestScore) {
                bestWidth = newWith
                bestHeight = newHeightFloor
                bestScore = curScoreDownscale
            }

            // The loop condition tests the already advanced width against the previous height, and
            // stops once the width exceeds the input or the scale-up margin runs out.
            newWith += 16

        } while (newWith <= width && scaledHeight <= height && isScaleUpAllowed(newWith, newHeightFloor, bestScore))

        // decrease from the target width while scaling down is allowed
        newWith = targetWidth / 16 * 16
        do {
            val scaledHeight = newWith / ratio

            newHeightCeil = roundUpTo(scaledHeight, 16) // find closest multiples of 16 to the expected scaled height
            newHeightFloor = roundDownTo(scaledHeight, 16) // find closest multiples of 16 to the expected scaled height
            curScoreUpscale = scoreUpscale(newWith.toFloat(), scaledHeight, newHeightCeil)
            curScoreDownscale = scoreDownscale(newWith.toFloat(), scaledHeight, newHeightFloor)

            if (curScoreUpscale < bestScore) {
                bestWidth = newWith
                bestHeight = newHeightCeil
                bestScore = curScoreUpscale
            }

            if (curScoreDownscale < bestScore) {
                bestWidth = newWith
                bestHeight = newHeightFloor
                bestScore = curScoreDownscale
            }

            // The loop stops below width 16 so heights derived from it stay positive for ordinary
            // ratios.
            newWith -= 16

        } while (newWith >= 16 && isScaleDownAllowed(newWith, newHeightCeil, bestScore))

        return Resolution(bestWidth, bestHeight)
    }

    /**
     * Exhaustive scan from width 16 up to the input width with no score-based cut-off, so it costs
     * more but is not limited by the scale margins.
     */
    fun findBestResolutionAscending(width : Int, height : Int): Resolution {

        var bestWidth = width
        var bestHeight = height
        var bestScore = Float.MAX_VALUE

        // compute ratio
        val ratio: Float = width / height.toFloat()
        var newWith = 16
        var newHeightCeil: Int
        var newHeightFloor: Int
        var curScoreUpscale: Float
        var curScoreDownscale: Float
        do {
            val scaledHeight = newWith / ratio

            newHeightCeil = roundUpTo(scaledHeight, 16) // find closest multiples of 16 to the expected scaled height
            newHeightFloor = roundDownTo(scaledHeight, 16)

            curScoreUpscale = scoreUpscale(newWith.toFloat(), scaledHeight, newHeightCeil)
            curScoreDownscale = scoreDownscale(newWith.toFloat(), scaledHeight, newHeightFloor)

            if (curScoreUpscale < bestScore) {
                bestWidth = newWith
                bestHeight = newHeightCeil
                bestScore = curScoreUpscale
            }

            if (curScoreDownscale < bestScore) {
                bestWidth = newWith
                bestHeight = newHeightFloor
                bestScore = curScoreDownscale
            }

            newWith += 16

        } while (newWith <= width && scaledHeight <= height)

        return Resolution(bestWidth, bestHeight)
    }

    /**
     * Factor penalties, from 0 to 100, for each score contributors.
     */
    data class ScoreWeight(@FloatRange(from = 0.0, to = 100.0)  val positiveScaleFactor: Float,
                           @FloatRange(from = 0.0, to = 100.0)  val negativeScaleFactor: Float,
                           @FloatRange(from = 0.0, to = 100.0) val blackPixelFactor: Float,
                           @FloatRange(from = 0.0, to = 100.0) val cutPixelFactor: Float)

    data class Resolution(val width : Int, val height : Int) {

        /**
         * Computed from the rounded sizes, so it can differ slightly from the input ratio.
         */
        var aspectRatio = width /height.toFloat()

    }

}
