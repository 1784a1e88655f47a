// Stand-in for the device's LAN under Robolectric: one connected Wi-Fi link whose address and
// prefix come from the localprint.lan setting. scripts/lan runs the JVM in a network namespace
// where that subnet lives on lo, so the app reaches the stand-ins there and nothing else.
package stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

object LanStandIn {
    fun connectWifi(context: Context) {
        val setting = requireNotNull(System.getProperty("localprint.lan")) { "Set localprint.lan, such as 10.55.0.2/24." }
        val (address, prefix) = setting.split('/')
        val manager = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(1)
        manager.clearAllNetworks()
        manager.addNetwork(
            network,
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
            ),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        manager.setNetworkCapabilities(network, capabilities)
        manager.setLinkProperties(
            network,
            LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(address), prefix.toInt())) },
        )
    }
}
