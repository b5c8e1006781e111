package com.privator.core_av.utils.providers

import app.provider.stub.UnimplementedContentProvider
import java.security.Security
import org.conscrypt.Conscrypt

/**
 * This provider installs Conscrypt as the highest priority security provider
 * when the application starts. Failures are ignored.
 */
internal class ConscryptInitProvider : UnimplementedContentProvider() {
    override fun onCreate(): Boolean {
        // Position 1 puts Conscrypt ahead of every installed provider, so default lookups pick it
        // first; any exception is swallowed.
        runCatching { Security.insertProviderAt(Conscrypt.newProvider(), 1) }
        return true
    }
}
