// Replacement written for this project for NetworkLogger of com.privator.android_common (the maker's shared library, not to be had).
package com.privator.android_common.logging

/**
 * Receives the signaling traffic: each message sent and received, the connection's changes and its
 * errors. [tag] names the component that logs.
 */
interface NetworkLogger {
    fun onMessageSent(tag: String, message: String)
    fun onMessageReceived(tag: String, message: String)
    fun onConnected(tag: String, url: String)
    fun onDisconnected(tag: String)
    fun onError(tag: String, message: String)
}
