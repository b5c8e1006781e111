package com.privator.core_av.networking.models

import com.privator.core_av.PrivatorCoreAV

/**
 * The User-Agent header of the signaling requests, built from [LibInfo], [HostInfo] and
 * [DeviceInfo], e.g. "com.privator.core_av/2.3.4 (com.example/12; Android 14; SDK 34; Google
 * Pixel; arm64-v8a)"
 */
internal object UserAgent {
    /**
     * Built anew on each call from the current instance, so the library must be initialized and
     * instance must be a PrivatorCoreAV.
     */
    override fun toString() = with(PrivatorCoreAV.instance as PrivatorCoreAV) {
        "${libInfo.name}/${libInfo.version} (${hostInfo.packageName}/${hostInfo.version}; Android ${deviceInfo.release}; " +
                "SDK ${deviceInfo.sdk}; ${deviceInfo.manufacturer} ${deviceInfo.device}; ${deviceInfo.abis})"
    }
}
