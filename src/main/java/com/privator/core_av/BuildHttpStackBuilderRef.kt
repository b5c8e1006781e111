/*
 * Bound property reference to the Builder's mHttpStackBuilder; the signature string passed up is
 * that getter's JVM descriptor, and get and set use the receiver's field.
 */
package com.privator.core_av

import kotlin.jvm.internal.MutablePropertyReference0Impl
import okhttp3.OkHttpClient

class BuildHttpStackBuilderRef(receiver: PrivatorCoreAV.Builder) :
    MutablePropertyReference0Impl(receiver, PrivatorCoreAV.Builder::class.java, "mHttpStackBuilder", "getMHttpStackBuilder()Lokhttp3/OkHttpClient\$Builder;", 0) {
    override fun get(): Any? = (receiver as PrivatorCoreAV.Builder).mHttpStackBuilder
    /**
     * Values other than OkHttpClient.Builder fail the cast.
     */
    override fun set(value: Any?) {
        (receiver as PrivatorCoreAV.Builder).mHttpStackBuilder = value as OkHttpClient.Builder
    }
}
