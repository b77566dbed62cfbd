/*
 * Tracks whether the device has an internet-capable cellular or Wi-Fi network and publishes the
 * answer as a Boolean state flow. At construction the flow is seeded from an immediate check, and
 * then a network callback is registered for internet networks on those two transports. Each of the
 * three callbacks ignores the network it is handed and re-runs the same check against the current
 * active network. It writes that answer into the flow, which does not emit again when the new
 * value equals the old one.
 */
package pellevan.saykit.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow

class ConnectionMonitor(sdkContext: SdkContext) : ConnectivityManager.NetworkCallback(), NetworkStatusSource, ConnectionStatusSource by sdkContext {
    /**
     * Reading contextLazy.value forces the lazy context here, during construction.
     */
    val connectivityManager: ConnectivityManager =
        sdkContext.contextLazy.value.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Property initializers and init blocks run in textual order, so this flow exists before the
     * callback is registered. If it were declared after the init block, a callback arriving during
     * registration would find it unset.
     */
    val connectionState: MutableStateFlow<Boolean> = createConnectionFlow(hasConnection())

    init {
        val builder = NetworkRequest.Builder()
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Added transport types widen the request, so a network with either cellular or Wi-Fi
        // matches.
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        connectivityManager.registerNetworkCallback(builder.build(), this)
    }

    fun createConnectionFlow(hasConnection: Boolean): MutableStateFlow<Boolean> {
        logger.debug("[ConnectionInfo][createMutableStateFlow] hasConnection=$hasConnection")
        return MutableStateFlow(hasConnection)
    }

    // An internet-capable active network over cellular or Wi-Fi counts as a connection.
    fun hasConnection(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return false
        }
        val hasCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        return hasCellular || hasWifi
    }

    override fun onAvailable(network: Network) {
        val hasConnection = hasConnection()
        logger.debug("[ConnectionInfo][onAvailable] hasConnection=$hasConnection")
        connectionState.value = hasConnection
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        val hasConnection = hasConnection()
        logger.debug("[ConnectionInfo][onCapabilitiesChanged] hasConnection=$hasConnection")
        connectionState.value = hasConnection
    }

    override fun onLost(network: Network) {
        val hasConnection = hasConnection()
        logger.debug("[ConnectionInfo][onLost] hasConnection=$hasConnection")
        connectionState.value = hasConnection
    }
}
