package com.privator.core_av.utils.providers

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.conscrypt.Conscrypt
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import java.security.Security

@RunWith(RobolectricTestRunner::class)
// Robolectric installs no Conscrypt of its own here: a Conscrypt found first is the SDK's.
@ConscryptMode(ConscryptMode.Mode.OFF)
class ConscryptInitProviderTest {
    @Test
    fun conscryptIsTheFirstProviderOnceTheAppHasStarted() {
        // Robolectric doesn't create the manifest's providers, so each one is built and created
        // here as the platform would.
        val app = RuntimeEnvironment.getApplication()
        // Robolectric doesn't create the manifest's providers at start: do it as the platform does.
        @Suppress("UNCHECKED_CAST")
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!.forEach {
            // create(it) passes the ProviderInfo, so each provider is attached with its manifest
            // authority.
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        // Index 0 is the provider with the highest priority, the one chosen first for every
        // algorithm.
        val first = Security.getProviders()[0]
        assertTrue(first.name, Conscrypt.isConscrypt(first))
    }
}
