package com.privator.core_av.peerconnection.bandwidthThrottling

import org.webrtc.SessionDescription

/**
 * Limits the bandwidth of a peer connection by rewriting each session description it sends or
 * receives; set it on a publisher or a subscriber.
 */
abstract class AbstractBandwidthThrottlingStrategy {
    /**
     * @param sessionDescription the offer or answer about to be set
     * @return the description with its max bandwidth changed, or null to keep it as it is
     */
    abstract fun overrideSDPMaxBw(sessionDescription: SessionDescription): SessionDescription?
}
