package com.privator.core_av.networking.models

/**
 * The library (or the app that builds it) by name and version
 */
internal data class LibInfo(val name: String, val version: String)
