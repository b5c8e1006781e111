/*
 * Checks that isNetworkConnected, isWifiConnected and isMobileConnected follow Robolectric's
 * shadow ConnectivityManager. Each scenario clears the shadow's networks, adds some, sets the
 * active NetworkInfo and compares the three answers as one list.
 */
package app.connection.observer

import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkStateTest {
    @Test
    fun reportsTheConnectedNetworkAndItsType() {
        val ctx = RuntimeEnvironment.getApplication()
        val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        // Rebuilt on every call, so each assertion reads the shadow as it was last set; the list
        // order is any network, Wi-Fi, mobile.
        fun state() = listOf(isNetworkConnected(ctx), isWifiConnected(ctx), isMobileConnected(ctx))
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        cm.clearAllNetworks()
        cm.addNetwork(ShadowNetwork.newInstance(7), wifi)
        cm.setActiveNetworkInfo(wifi)
        assertEquals(listOf(true, true, false), state())

        val mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)
        // Wi-Fi stays listed but disconnected, and the expected false for Wi-Fi shows that a
        // listed network only counts when it is connected.
        val wifiDown = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
        cm.clearAllNetworks()
        cm.addNetwork(ShadowNetwork.newInstance(7), wifiDown)
        cm.addNetwork(ShadowNetwork.newInstance(8), mobile)
        cm.setActiveNetworkInfo(mobile)
        assertEquals(listOf(true, false, true), state())

        cm.clearAllNetworks()
        // With no networks and no active info, all three report false.
        cm.setActiveNetworkInfo(null)
        assertEquals(listOf(false, false, false), state())
    }
}
