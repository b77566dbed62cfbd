/*
 * Drives the connection monitor through fake network capabilities under Robolectric. The monitor
 * must report a connection only for the active network with internet over Wi-Fi or cellular,
 * whichever callback delivered the change.
 */
package pellevan.saykit

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import pellevan.saykit.core.DiComponent

@RunWith(RobolectricTestRunner::class)
class ConnectionMonitorTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!

    /**
     * Builds capabilities with the given transports and, unless internet is false, the internet
     * capability; with no transports, the result has internet but no transport.
     */
    private fun capabilities(vararg transports: Int, internet: Boolean = true) =
        ShadowNetworkCapabilities.newInstance().also { caps ->
            val shadow = shadowOf(caps)
            if (internet) shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            transports.forEach { shadow.addTransportType(it) }
        }

    @Test
    fun connectionFollowsTheActiveNetworksInternetOverWifiOrCellular() {
        // The same active network is used throughout; only what the manager reports for it
        // changes.
        val network = manager.activeNetwork!!
        shadowOf(manager).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_WIFI))
        // The monitor is built after the Wi-Fi capabilities are set, so its first value already
        // reflects them.
        val monitor = DiComponent(context, "key").connectionMonitor
        assertTrue(monitor.connectionState.value)

        // Internet over another transport, or no internet at all, is no connection.
        shadowOf(manager).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_ETHERNET))
        monitor.onLost(network)
        assertFalse(monitor.connectionState.value)
        shadowOf(manager).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR, internet = false))
        monitor.onAvailable(network)
        assertFalse(monitor.connectionState.value)

        shadowOf(manager).setNetworkCapabilities(network, capabilities(NetworkCapabilities.TRANSPORT_CELLULAR))
        // The capabilities passed here have internet but no transport, yet the result is true, so
        // the monitor goes by what the manager reports for the network, which is cellular with
        // internet.
        monitor.onCapabilitiesChanged(network, capabilities())
        assertTrue(monitor.connectionState.value)
    }
}
