/*
 * Bound mutable property reference to the mGsonBuilder field of one PrivatorCoreAV.Builder; get
 * and set go straight through that receiver.
 */
package com.privator.core_av

import com.google.gson.GsonBuilder
import kotlin.jvm.internal.MutablePropertyReference0Impl

class BuildGsonBuilderRef(receiver: PrivatorCoreAV.Builder) :
    MutablePropertyReference0Impl(receiver, PrivatorCoreAV.Builder::class.java, "mGsonBuilder", "getMGsonBuilder()Lcom/google/gson/GsonBuilder;", 0) {
    override fun get(): Any? = (receiver as PrivatorCoreAV.Builder).mGsonBuilder
    /**
     * A value that is not a GsonBuilder fails the cast and throws.
     */
    override fun set(value: Any?) {
        (receiver as PrivatorCoreAV.Builder).mGsonBuilder = value as GsonBuilder
    }
}
