/*
 * Checks that NetworkMonitor's isOnline and isOnWifi follow Robolectric's shadow
 * ConnectivityManager, both when the monitor is constructed and after callbacks the test fires
 * itself. The test sets capabilities on the mobile and Wi-Fi networks, changes the active network
 * info, then invokes every registered network callback, so the monitor must recompute its state on
 * each event.
 */
package com.sysatra.core.network

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Robolectric's connectivity starts with a default mobile network and a Wi-Fi network beside it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkMonitorTest {
    private val connectivity =
        ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
    /**
     * The default active network is the mobile one.
     */
    private val mobile: Network = connectivity.activeNetwork!!
    /**
     * single fails if the shadow does not have exactly one other network, which makes the starting
     * setup an enforced precondition.
     */
    private val wifi: Network = connectivity.allNetworks.single { it != mobile }

    /**
     * Replaces the network's capabilities with exactly the one transport, plus the internet
     * capability when asked.
     */
    private fun capabilities(network: Network, transport: Int, internet: Boolean) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(network, caps)
    }

    /**
     * Pairs the two states so each check compares online and Wi-Fi together.
     */
    private fun NetworkMonitor.state() = isOnline.value to isOnWifi.value

    @Test
    fun statesFollowTheSystemsNetworkEvents() {
        capabilities(mobile, NetworkCapabilities.TRANSPORT_CELLULAR, internet = true)
        capabilities(wifi, NetworkCapabilities.TRANSPORT_WIFI, internet = false)
        val monitor = NetworkMonitor(ApplicationProvider.getApplicationContext())
        // Internet comes only through mobile, so the monitor starts online but not on Wi-Fi.
        assertEquals(true to false, monitor.state())

        capabilities(wifi, NetworkCapabilities.TRANSPORT_WIFI, internet = true)
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true),
        )
        // The callbacks are invoked by hand; the shadow does not fire them when capabilities or
        // network info change.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(wifi) }
        assertEquals(true to true, monitor.state())

        capabilities(mobile, NetworkCapabilities.TRANSPORT_CELLULAR, internet = false)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(connectivity).removeNetwork(wifi)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(wifi) }
        // With mobile's internet gone, Wi-Fi removed and no active network info, both states drop
        // to false.
        assertEquals(false to false, monitor.state())
    }

    @Test
    fun anotherNetworkWithInternetKeepsTheAppOnlineButNotOnWifi() {
        capabilities(mobile, NetworkCapabilities.TRANSPORT_CELLULAR, internet = false)
        capabilities(wifi, NetworkCapabilities.TRANSPORT_WIFI, internet = true)

        // Although Wi-Fi has internet, the active network is still mobile, so isOnline is true and
        // isOnWifi stays false.
        assertEquals(true to false, NetworkMonitor(ApplicationProvider.getApplicationContext()).state())
    }
}
