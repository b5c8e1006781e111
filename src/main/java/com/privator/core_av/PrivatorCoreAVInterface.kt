package com.privator.core_av

import com.google.gson.Gson
import okhttp3.OkHttpClient

/**
 * Shared HTTP client and Gson exposed by the library, plus release of the instance.
 */
interface PrivatorCoreAVInterface {
    /**
     * Returns the OkHttpClient used by the library
     *
     * @return OkHttpClient
     */
    val httpStack: OkHttpClient

    /**
     * Returns the Gson instance used by the library
     *
     * @return Gson
     */
    val gson: Gson

    /**
     * Releases the library instance
     */
    fun release()
}
