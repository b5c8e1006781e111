package com.privator.core_av.networking.models

/**
 * The app that hosts the library: its package and version code
 */
internal data class HostInfo(val packageName: String, val version: String)
