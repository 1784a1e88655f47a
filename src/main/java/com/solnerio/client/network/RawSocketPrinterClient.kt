/*
 * Sends one prepared byte payload to a LAN printer over raw TCP, using a fresh connection for
 * every copy. print builds the payload once, then for each copy asks openSocket for a connected
 * socket, writes the payload and half-closes it. openSocket checks the address and port and binds
 * to the LAN link whose subnet holds the printer. Failures are rethrown as IOException with
 * user-facing text, and print prefixes the copy number.
 */
package com.solnerio.client.network

import android.content.Context
import com.solnerio.client.model.PrintJob
import com.solnerio.client.model.PrinterTarget
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okio.buffer
import okio.sink

/**
 * Sends print jobs as raw bytes over a TCP socket to a printer on the current
 * local subnet, opening one connection per copy and half-closing the socket
 * after each transfer.
 */
class RawSocketPrinterClient(
    context: Context,
    private val connectTimeoutMs: Int = 3_000,
    private val writeTimeoutMs: Long = 12_000
) {
    private val lan = LanNetwork(context)
    private val payloads = RawPrintPayload(context.contentResolver)

    /**
     * Succeeds only if openSocket connects; the socket is closed at once and no bytes are sent.
     */
    suspend fun testConnection(target: PrinterTarget.DirectLanPrinter) = withContext(Dispatchers.IO) {
        openSocket(target).use { }
    }

    suspend fun print(target: PrinterTarget.DirectLanPrinter, job: PrintJob) = withContext(Dispatchers.IO) {
        // The same payload is written unchanged for every copy.
        val payload = payloads.prepare(target.formatMode, job)
        // A null copy count fails here, before any connection opens; zero copies sends nothing.
        val copies = requireNotNull(job.copyCount)
        repeat(copies) { copy ->
            ensureActive()
            try {
                openSocket(target).use { socket ->
                    try {
                        socket.sink().buffer().use { sink ->
                            // Each copy gets its own deadline, bounding every
                            // transfer separately.
                            sink.timeout().deadline(writeTimeoutMs, TimeUnit.MILLISECONDS)
                            sink.write(payload)
                            sink.flush()
                            // Signals end of data to the printer while the socket stays open until
                            // use closes it.
                            socket.shutdownOutput()
                        }
                    } catch (error: SocketTimeoutException) {
                        // Must precede the IOException branch, since SocketTimeoutException is an
                        // IOException and would otherwise get the generic message.
                        throw IOException("Sending timed out. Check that the printer is ready and accepting data.", error)
                    } catch (error: IOException) {
                        throw IOException("The printer connection ended during transfer.", error)
                    }
                }
            } catch (error: IOException) {
                // Errors from openSocket land here too; a failure on copy 2 of 3 reads "Copy 2 of
                // 3: … Check the printer before retrying."
                throw IOException(
                    "Copy ${copy + 1} of $copies: ${error.message ?: "Sending failed."} Check the printer before retrying.",
                    error
                )
            }
        }
    }

    private fun openSocket(target: PrinterTarget.DirectLanPrinter): Socket {
        val address = parseIpv4(target.ipAddress)
            ?: throw IOException("Enter a valid printer IPv4 address.")
        if (target.port !in 1..65_535) throw IOException("Enter a TCP port from 1 to 65,535.")
        // No matching link means the printer is off every current subnet, so no socket is created.
        val link = lan.links().firstOrNull { it.contains(address) }
            ?: throw IOException("The printer must be on your current Wi-Fi or Ethernet subnet.")
        val socket = Socket()
        try {
            // Routes the connection over that link's network instead of the default one.
            link.network.bindSocket(socket)
            socket.connect(InetSocketAddress(address, target.port), connectTimeoutMs)
            return socket
        } catch (error: IOException) {
            // A failing close is ignored so the original connect error is what gets reported.
            runCatching { socket.close() }
            val message = when (error) {
                is SocketTimeoutException -> "Connection timed out. Check the printer address and power."
                is NoRouteToHostException -> "Printer unreachable. Check the Wi-Fi or Ethernet connection."
                is ConnectException -> "Could not connect. Check that RAW TCP is enabled on port ${target.port}."
                else -> "Could not open the printer connection: ${error.message ?: "network error"}."
            }
            throw IOException(message, error)
        }
    }
}
