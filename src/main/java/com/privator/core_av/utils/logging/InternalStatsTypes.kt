package com.privator.core_av.utils.logging

/**
 * Categories of the stats an [InternalStatsLogger] delivers
 */
enum class InternalStatsTypes {
    ENCODER, SENDER, RECEIVER, CONNECTION, BANDWIDTH
}
