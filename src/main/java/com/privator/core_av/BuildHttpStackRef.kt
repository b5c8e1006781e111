/*
 * Bound property reference to the Builder's mHttpStack client; get reads it from the receiver and
 * set writes it back.
 */
package com.privator.core_av

import kotlin.jvm.internal.MutablePropertyReference0Impl
import okhttp3.OkHttpClient

class BuildHttpStackRef(receiver: PrivatorCoreAV.Builder) :
    MutablePropertyReference0Impl(receiver, PrivatorCoreAV.Builder::class.java, "mHttpStack", "getMHttpStack()Lokhttp3/OkHttpClient;", 0) {
    override fun get(): Any? = (receiver as PrivatorCoreAV.Builder).mHttpStack
    /**
     * Values other than OkHttpClient fail the cast.
     */
    override fun set(value: Any?) {
        (receiver as PrivatorCoreAV.Builder).mHttpStack = value as OkHttpClient
    }
}
