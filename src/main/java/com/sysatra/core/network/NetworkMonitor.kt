/*
 * Tracks connectivity as two state flows, online and on Wi-Fi. Both are seeded synchronously at
 * construction and recomputed in full whenever the callback registered in init reports a change on
 * an internet-capable network. Callers can collect the flows or read the current values directly.
 */
package com.sysatra.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class NetworkMonitor @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Properties initialize in declaration order, so connectivityManager must stay above these
     * flows, because readOnline and readOnWifi use it.
     */
    private val _isOnline = MutableStateFlow(readOnline())
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    private val _isOnWifi = MutableStateFlow(readOnWifi())
    val isOnWifi: StateFlow<Boolean> = _isOnWifi.asStateFlow()

    fun currentIsOnline(): Boolean = _isOnline.value

    fun currentIsOnWifi(): Boolean = _isOnWifi.value

    /**
     * Callbacks arrive on the ConnectivityManager's thread; StateFlow accepts writes from any
     * thread and does not re-emit a value equal to the current one.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refreshNetworkState()

        override fun onLost(network: Network) = refreshNetworkState()

        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
            refreshNetworkState()
    }

    /**
     * init runs after callback is assigned because it comes later in the class; moving it above
     * callback would register null.
     */
    init {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, callback)
    }

    /**
     * The network passed to the callback is ignored; both values are read fresh from the manager
     * each time.
     */
    private fun refreshNetworkState() {
        _isOnline.value = readOnline()
        _isOnWifi.value = readOnWifi()
    }

    /**
     * Online if the active network has internet or any other network does, for example while the
     * active network is null during a handover.
     */
    private fun readOnline(): Boolean {
        if (networkHasInternet(connectivityManager.activeNetwork)) return true
        return connectivityManager.allNetworks.any(::networkHasInternet)
    }

    private fun networkHasInternet(network: Network?): Boolean {
        if (network == null) return false
        // Capabilities come back null once a network is gone, which counts as offline.
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return NetworkOnlinePolicy.isOnline(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
    }

    /**
     * Only the active network is checked, so a connected Wi-Fi network that is not the default
     * reports false.
     */
    private fun readOnWifi(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
