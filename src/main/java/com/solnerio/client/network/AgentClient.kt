/*
 * Finds print agents on the local network by UDP broadcast and sends them print jobs over HTTP.
 * discover scans every current LAN link at once, then merges and sorts the agents that reply.
 * connect asks one typed address for its printer list. print streams a file as base64 inside a
 * JSON body. Every HTTP call goes through clientFor, which binds its sockets to the link holding
 * the host. Failures surface as IOException with user-facing text, and requireSuccess turns
 * non-2xx responses into such exceptions.
 */
package com.solnerio.client.network

import android.content.ContentResolver
import android.content.Context
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.util.Base64
import android.util.Base64OutputStream

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.solnerio.client.model.AgentReply
import com.solnerio.client.model.FileKind
import com.solnerio.client.model.PrintJob
import com.solnerio.client.model.PrintServer
import com.solnerio.client.model.PrinterTarget

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Proxy
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import okio.BufferedSink

class AgentClient(context: Context) {
    private val lan = LanNetwork(context)
    private val resolver: ContentResolver = context.contentResolver
    private val wifi = context.getSystemService(WifiManager::class.java)
    private val gson = Gson()

    /**
     * Base settings for every request: no proxy, no redirects and no silent retries. callTimeout
     * caps the whole exchange at 15 s, including a streamed upload. clientFor builds per-link
     * copies from this client.
     */
    private val http = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    suspend fun discover(): List<PrintServer> = withContext(Dispatchers.IO) {
        val links = lan.links()
        if (links.isEmpty()) throw IOException("Connect to Wi-Fi or Ethernet to scan.")

        // The lock is not reference-counted, so the single release in finally undoes the acquire.
        // Android Wi-Fi can drop incoming broadcast packets while no multicast lock is held. With
        // no WifiManager the scan still runs, just without the lock.
        val multicastLock = wifi?.createMulticastLock("LanPrintDiscovery")?.apply {
            setReferenceCounted(false)
            acquire()
        }
        try {
            // Each link's IOException is caught and paired with an empty result, so one failing
            // link neither cancels the other scans nor hides their servers.
            val linksResults = links.map { link ->
                async {
                    try {
                        scanLink(link) to null
                    } catch (error: IOException) {
                        emptyList<PrintServer>() to error
                    }
                }
            }.awaitAll()

            // Only fail when every link failed to scan.
            if (linksResults.all { it.second != null }) throw linksResults.first().second!!

            buildList<PrintServer> {
                // The first server seen wins. A PC reached over two links at the same IP is kept
                // once. Two PCs named "Office" and "office" are also collapsed into one.
                linksResults.flatMap { it.first }.forEach { server ->
                    if (none { it.ip == server.ip || it.name.equals(server.name, ignoreCase = true) }) add(server)
                }
            }.sortedBy { it.name.lowercase() }
        } finally {
            if (multicastLock != null && multicastLock.isHeld) multicastLock.release()
        }
    }

    /**
     * Sends the discovery datagram to each distinct broadcast address of the link, then collects
     * replies for 2500 ms. The socket is bound to the link's Network, so packets leave only on
     * that interface.
     */
    private suspend fun scanLink(link: LanNetwork.Link): List<PrintServer> {
        val socket = DatagramSocket()
        try {
            link.network.bindSocket(socket)
            socket.broadcast = true
            // The short receive timeout lets the loop recheck the deadline and coroutine
            // cancellation at least every 200 ms.
            socket.soTimeout = 200
            val message = "DISCOVER_PRINT_SERVER".toByteArray()
            var sent = false
            var lastSendFailure: IOException? = null
            link.broadcasts().distinct().forEach { destination ->
                try {
                    socket.send(DatagramPacket(message, message.size, destination, 45678))
                    sent = true
                } catch (error: IOException) {
                    lastSendFailure = error
                }
            }
            // The scan fails only when no broadcast address accepted the datagram.
            if (!sent) throw lastSendFailure ?: IOException("Could not broadcast on this network.")

            val packet = DatagramPacket(ByteArray(65507), 65507)
            val deadline = SystemClock.elapsedRealtime() + 2500
            val servers = mutableListOf<PrintServer>()
            while (SystemClock.elapsedRealtime() < deadline) {
                coroutineContext.ensureActive()
                try {
                    // receive shrinks packet.length to the last datagram, so it is reset each
                    // time; otherwise a later, longer reply would be truncated.
                    packet.length = packet.data.size
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                val sender = packet.address as? Inet4Address ?: continue
                if (!link.contains(sender)) continue
                val reply = try {
                    gson.fromJson(String(packet.data, packet.offset, packet.length), AgentReply::class.java)
                } catch (_: JsonParseException) {
                    continue
                }
                // reply can be null when the payload parses to nothing, and the safe call then
                // skips it.
                if (reply?.service != "LocalPrintAgent" || reply.apiPort !in 1..65535) continue
                // Prefer the address the agent advertises, but only if it lies on this link.
                val host = reply.ipAddress?.let(::parseIpv4)?.takeIf(link::contains) ?: sender
                // Replies rejected by toServer are skipped. Duplicates within one scan are kept
                // here and removed in discover.
                servers.add(toServer(reply, host.hostAddress.orEmpty(), reply.apiPort) ?: continue)
            }
            return servers
        } finally {
            socket.close()
        }
    }

    /**
     * Uses the fixed port 5055 and GET /api/printers. clientFor rejects addresses outside the
     * current subnets before any request is sent.
     */
    suspend fun connect(address: String): PrintServer = withContext(Dispatchers.IO) {
        val host = parseIpv4(address)
            ?: throw IOException("Enter a Windows PC IPv4 address, such as 192.168.1.50.")
        val hostAddress = host.hostAddress.orEmpty()
        val response = clientFor(host).newCall(
            Request.Builder().url(url(hostAddress, 5055, "printers")).build()
        ).execute()
        response.use {
            it.requireSuccess()
            // A reply without a non-blank PC name or a printer list is reported as an invalid
            // list.
            val reply = gson.fromJson(it.body?.charStream(), AgentReply::class.java)
            reply?.let { agentReply -> toServer(agentReply, hostAddress, 5055) }
                ?: throw IOException("The PC returned an invalid printer list.")
        }
    }

    /**
     * The JSON body is written by hand so the file never sits in memory whole. Strings go through
     * gson.toJson for quoting and escaping, and the file is base64-encoded straight into the sink.
     */
    suspend fun print(target: PrinterTarget.PcAgentPrinter, job: PrintJob, receiptWidthMm: Int? = null) {
        withContext(Dispatchers.IO) {
            if (job.kind == FileKind.Raw) {
                throw IOException("Printer-ready files require Direct LAN File bytes as-is mode.")
            }
            val host = parseIpv4(target.pcIp) ?: throw IOException("Invalid PC address.")
            val body = object : RequestBody() {
                override fun contentType() = "application/json; charset=utf-8".toMediaType()
                // One-shot because the content stream can be read only once, so OkHttp must not
                // replay the body.
                override fun isOneShot() = true
                override fun writeTo(sink: BufferedSink) {
                    val printer = gson.toJson(target.printerName)
                    val type = gson.toJson(job.kind.wireValue)
                    val copies = requireNotNull(job.copyCount)
                    // With 80 this adds ,"ReceiptWidthMm":80. With null the field is left out.
                    val receiptWidth = receiptWidthMm?.let { ",\"ReceiptWidthMm\":$it" }.orEmpty()
                    sink.writeUtf8(
                        "{\"PrinterName\":$printer,\"Copies\":$copies,\"FileType\":$type" +
                            "$receiptWidth,\"Base64Data\":\""
                    )
                    val input = resolver.openInputStream(job.uri)
                        ?: throw IOException("Could not open the selected file.")
                    var total = 0L
                    input.use { source ->
                        // NO_CLOSE keeps the request sink open for the closing JSON characters.
                        Base64OutputStream(sink.outputStream(), Base64.NO_WRAP or Base64.NO_CLOSE).use { encoded ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = source.read(buffer)
                                if (read == -1) break
                                total += read
                                // The limit counts raw file bytes before encoding: 20,971,520
                                // bytes, which grows by about 4/3 once in base64.
                                if (total > MAX_AGENT_FILE_BYTES) {
                                    throw IOException("Files must be 20 MiB or smaller.")
                                }
                                encoded.write(buffer, 0, read)
                            }
                            // Throwing inside writeTo aborts the upload, so an empty file never
                            // reaches the agent.
                            if (total == 0L) throw IOException("The selected file is empty.")
                        }
                    }
                    // Closing the Base64 stream above flushes its final padded group before these
                    // closing characters are written.
                    sink.writeUtf8("\"}")
                }
            }
            val request = Request.Builder()
                .url(url(target.pcIp, target.apiPort, "print"))
                .post(body)
                .build()

            val call = clientFor(host).newCall(request)
            // enqueue makes the call asynchronous so that coroutine cancellation can cancel it. A
            // transport error or a non-2xx status resumes the coroutine with the exception.
            suspendCancellableCoroutine<Unit> { continuation ->
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, error: IOException) {
                        continuation.resumeWithException(error)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            response.use { it.requireSuccess() }
                        } catch (error: Exception) {
                            continuation.resumeWithException(error)
                            return
                        }
                        continuation.resume(Unit)
                    }
                })
            }
        }
    }

    /**
     * Picks the first current link whose subnet contains host. Its socket factory binds every
     * connection to that Network.
     */
    private fun clientFor(host: Inet4Address): OkHttpClient {
        val link = lan.links().firstOrNull { it.contains(host) }
            ?: throw IOException("The PC address must be on your current Wi-Fi or Ethernet subnet.")
        return http.newBuilder().socketFactory(link.network.socketFactory).build()
    }

    private fun url(host: String, port: Int, endpoint: String): HttpUrl =
        HttpUrl.Builder().scheme("http").host(host).port(port)
            .addPathSegment("api").addPathSegment(endpoint).build()

    /**
     * Returns null when the name is blank or the printer list is missing. Null printers and
     * printers with blank names are dropped, and for duplicate exact names the first is kept.
     */
    private fun toServer(reply: AgentReply, ip: String, port: Int): PrintServer? {
        val name = reply.pcName?.takeIf(String::isNotBlank) ?: return null
        val printers = reply.printers ?: return null
        return PrintServer(
            name,
            ip,
            port,
            printers.filterNotNull().filter { !it.name.isNullOrBlank() }.distinctBy { it.name },
        )
    }

    /**
     * peekBody reads up to 4096 bytes without consuming the body. The message comes from the first
     * primitive among error, detail and title. Otherwise it falls back to the HTTP reason phrase,
     * then to a generic text. Example: a 400 response with {"detail":"Printer offline"} gives
     * "HTTP 400: Printer offline".
     */
    private fun Response.requireSuccess() {
        if (isSuccessful) return
        val body = peekBody(4096).string()
        val message = try {
            val error = gson.fromJson(body, JsonObject::class.java)
            listOf("error", "detail", "title").firstNotNullOfOrNull { key ->
                error?.get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asString
            }
        } catch (_: JsonParseException) {
            null
        } ?: this.message.ifBlank { "The PC rejected the request." }
        throw IOException("HTTP ${code}: $message")
    }

}

/**
 * Upload limit that print checks as it reads the file.
 */
private const val MAX_AGENT_FILE_BYTES = 20L * 1024 * 1024
