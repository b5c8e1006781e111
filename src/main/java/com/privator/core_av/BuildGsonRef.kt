/*
 * Bound property reference that reads and writes mGson on the Builder it was constructed with.
 */
package com.privator.core_av

import com.google.gson.Gson
import kotlin.jvm.internal.MutablePropertyReference0Impl

class BuildGsonRef(receiver: PrivatorCoreAV.Builder) :
    MutablePropertyReference0Impl(receiver, PrivatorCoreAV.Builder::class.java, "mGson", "getMGson()Lcom/google/gson/Gson;", 0) {
    override fun get(): Any? = (receiver as PrivatorCoreAV.Builder).mGson
    /**
     * The value is cast to Gson, so null or any other type throws.
     */
    override fun set(value: Any?) {
        (receiver as PrivatorCoreAV.Builder).mGson = value as Gson
    }
}
