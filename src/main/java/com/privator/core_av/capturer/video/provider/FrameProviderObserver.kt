package com.privator.core_av.capturer.video.provider

/**
 * Observer of the events of a [FrameProvider]
 */
interface FrameProviderObserver {
    /**
     * Called from the provider's default hooks, after its state has already moved.
     */
    fun onStart(provider: FrameProvider)
    fun onStop(provider: FrameProvider)
    fun onDispose(provider: FrameProvider)
    fun onFailure(provider: FrameProvider, error: FrameProvider.Exception)
}
