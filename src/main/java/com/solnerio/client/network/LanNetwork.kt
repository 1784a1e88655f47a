/*
 * Finds the device's Wi-Fi and Ethernet networks with their IPv4 subnets, decides whether an IPv4
 * address is a host on one of them, and lists broadcast targets. Link does its subnet arithmetic
 * on addresses packed into 32-bit ints by bits() and hostMask.
 */
package com.solnerio.client.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetAddress

class LanNetwork(context: Context) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)

    fun links(): List<Link> =
        manager.allNetworks.mapNotNull { network ->
            val capabilities = manager.getNetworkCapabilities(network) ?: return@mapNotNull null
            // Only Wi-Fi or Ethernet links are kept, and only when they have at least one IPv4
            // address with a non-zero prefix.
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            ) {
                return@mapNotNull null
            }
            val addresses = manager.getLinkProperties(network)?.linkAddresses.orEmpty()
                .filter { it.address is Inet4Address && it.prefixLength > 0 }
            addresses.takeIf(List<LinkAddress>::isNotEmpty)?.let { Link(network, it) }
        }

    data class Link(val network: Network, val addresses: List<LinkAddress>) {
        fun contains(ip: Inet4Address): Boolean = addresses.any { local ->
            val mask = hostMask(local.prefixLength)
            !ip.isAnyLocalAddress && !ip.isLoopbackAddress && !ip.isMulticastAddress &&
                ip != local.address &&
                ip.bits() and mask.inv() == (local.address.bits() and mask.inv()) &&
                // Below /31 the network and broadcast addresses are not hosts.
                (local.prefixLength >= 31 || ip.bits() and mask !in listOf(0, mask))
        }

        fun broadcasts(): List<InetAddress> = buildList {
            add(InetAddress.getByAddress(ByteArray(4) { 0xFF.toByte() }))
            addresses.filter { it.prefixLength in 1..30 }.forEach { local ->
                val broadcast = local.address.bits() or hostMask(local.prefixLength)
                add(InetAddress.getByAddress(ByteArray(4) { index ->
                    (broadcast ushr (24 - index * 8)).toByte()
                }))
            }
        }
    }
}

fun parseIpv4(text: String): Inet4Address? {
    val parts = text.trim().split('.')
    // Each part must be one to three ASCII digits, so "01" is accepted as 1. Signs, spaces inside
    // the text and empty parts are rejected.
    if (parts.size != 4 || parts.any { it.isEmpty() || it.length > 3 || it.any { c -> c !in '0'..'9' } }) return null
    val octets = parts.map(String::toInt)
    if (octets.any { it !in 0..255 }) return null
    return InetAddress.getByAddress(octets.map { it.toByte() }.toByteArray()) as Inet4Address
}

// Mask covering the host bits of an IPv4 prefix.
private fun hostMask(prefix: Int): Int = if (prefix == 32) 0 else -1 ushr prefix

/**
 * Packs the address bytes big-endian. The mask with 0xFF stops a byte such as 192, stored as -64,
 * from sign-extending.
 */
private fun InetAddress.bits(): Int = address.fold(0) { value, byte ->
    (value shl 8) or (byte.toInt() and 0xFF)
}
