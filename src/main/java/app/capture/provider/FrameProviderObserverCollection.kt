/*
 * Is both a collection of FrameProviderObserver and a FrameProviderObserver, so it fits wherever
 * one observer is expected.
 */
package app.capture.provider

import com.privator.android_common.observer.ObserverCollection
import com.privator.core_av.capturer.video.provider.FrameProviderObserver

interface FrameProviderObserverCollection : ObserverCollection<FrameProviderObserver>, FrameProviderObserver
