package com.privator.core_av.networking.models

/**
 * The device the library runs on
 */
internal data class DeviceInfo(
    val release: String,
    val sdk: String,
    val manufacturer: String,
    val abis: String,
    val device: String
)
