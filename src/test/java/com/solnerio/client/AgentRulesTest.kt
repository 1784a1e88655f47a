/*
 * Checks the rules behind discovery, subnet membership, file kinds, copy counts and agent error
 * messages. Discovery and error handling run through AgentClient against a UDP socket or JDK
 * HttpServer that the test opens itself, after LanStandIn.connectWifi gives the app a network.
 * Subnet rules call LanNetwork.Link directly, and file kinds and copies go through PrintJob and
 * MainActivity's model.
 */
package com.solnerio.client

import android.net.LinkAddress
import android.net.Uri
import com.solnerio.client.model.FileKind
import com.solnerio.client.model.PrintJob
import com.solnerio.client.model.RawFormat
import com.solnerio.client.network.AgentClient
import com.solnerio.client.network.LanNetwork
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetwork
import stubs.LanStandIn
import stubs.settle

@RunWith(RobolectricTestRunner::class)
class AgentRulesTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun discoveryKeepsOnlyUsableAgentRepliesOncePerPc() {
        LanStandIn.connectWifi(context)
        // Each of the first five replies breaks one rule: another service, port 0, a blank PC
        // name, no Printers list, not JSON; B-PC is the first valid one, and A-PC, with lower-case
        // keys, comes after it.
        val replies = listOf(
            """{"Service":"OtherService","PcName":"C-PC","ApiPort":5055,"Printers":[]}""",
            """{"Service":"LocalPrintAgent","PcName":"D-PC","ApiPort":0,"Printers":[]}""",
            """{"Service":"LocalPrintAgent","PcName":" ","ApiPort":5055,"Printers":[]}""",
            """{"Service":"LocalPrintAgent","PcName":"E-PC","ApiPort":5055}""",
            "not json",
            """{"Service":"LocalPrintAgent","PcName":"B-PC","IpAddress":"10.55.1.7","ApiPort":5055,
                "Printers":[{"Name":"P1","IsDefault":true},{"Name":null},{"Name":" "},{"Name":"P1"}]}""",
            """{"service":"LocalPrintAgent","pcName":"A-PC","ipAddress":"$host","apiPort":8080,"printers":[]}""",
        )
        // Port 45678 is where discovery probes arrive; each probe is answered with all seven
        // replies, sent back to the probe's source.
        val socket = DatagramSocket(45678)
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(512), 512)
            // receive fails once the socket is closed in the finally below, which ends the loop
            // and the thread.
            while (runCatching { socket.receive(packet) }.isSuccess) {
                replies.forEach { socket.send(DatagramPacket(it.toByteArray(), it.toByteArray().size, packet.socketAddress)) }
            }
        }
        val servers = try { await { AgentClient(context).discover() } } finally { socket.close() }
        // Every reply comes from one address, so the first usable one is the only one kept, at the
        // sender's address since the advertised one is off the link.
        assertEquals(listOf(Triple("B-PC", host, 5055)), servers.map { Triple(it.name, it.ip, it.port) })
        // Null and blank printer names are dropped, and the second P1 is kept once.
        assertEquals(listOf("P1"), servers.single().printers.map { it.name })
    }

    @Test
    fun linkHoldsOnlyTheOtherHostsOfItsSubnet() {
        fun link(address: String, prefix: Int) =
            LanNetwork.Link(ShadowNetwork.newInstance(7), listOf(LinkAddress(InetAddress.getByName(address), prefix)))
        // Only IPv4 addresses are checked, hence the cast.
        fun LanNetwork.Link.has(ip: String) = contains(InetAddress.getByName(ip) as java.net.Inet4Address)
        val wifi = link("10.55.0.2", 24)
        assertEquals(
            listOf(true, false, false, false, false, false),
            listOf("10.55.0.1", "10.55.0.2", "10.55.0.0", "10.55.0.255", "10.55.1.1", "127.0.0.1").map(wifi::has),
        )
        // On a /31 the other address is a host, though it is the subnet's first.
        assertEquals(true, link("10.55.0.5", 31).has("10.55.0.4"))
        // The limited broadcast comes first, then the subnet's own; a /31 has no subnet broadcast,
        // so only the first remains.
        assertEquals(listOf("255.255.255.255", "10.55.0.255"), wifi.broadcasts().map { it.hostAddress })
        assertEquals(listOf("255.255.255.255"), link("10.55.0.5", 31).broadcasts().map { it.hostAddress })
    }

    @Test
    fun fileKindsComeFromTheNameAndRawBytesModeTakesTheRest() {
        val activity = launch()
        // Upper-case extensions still map to kinds, while doc.bin is left out in PC mode.
        val files = listOf("scan.PDF", "photo.JPEG", "doc.bin").map { Uri.fromFile(folder.newFile(it)) }
        activity.model.addFiles(files)
        settle { activity.state.queue.isNotEmpty() }
        assertEquals(listOf(FileKind.Pdf, FileKind.Image), activity.state.queue.map { it.kind })
        activity.model.clear()
        // true switches to Direct LAN, where a RAW_BYTES printer queues any file, doc.bin
        // included, as Raw.
        activity.model.selectMode(true)
        activity.model.saveDirect(null, "Raw", host, "9100", RawFormat.RAW_BYTES)
        settle { !activity.state.busy }
        activity.model.addFiles(files.takeLast(1))
        settle { activity.state.queue.isNotEmpty() }
        assertEquals(listOf(FileKind.Raw), activity.state.queue.map { it.kind })
    }

    @Test
    fun copiesRunFromOneTo32767() {
        // copyCount is the copies text as a number from 1 to 32,767, or null for zero, values past
        // the range, non-digits or a minus sign.
        fun copies(text: String) = PrintJob(1, Uri.EMPTY, "a", FileKind.Image, copies = text).copyCount
        assertEquals(listOf(1, 32767), listOf("1", "32767").map(::copies))
        listOf("0", "32768", "", "abc", "-1").forEach { assertNull(it, copies(it)) }
        val activity = launch()
        activity.model.addFiles(listOf(Uri.fromFile(folder.newFile("a.png"))))
        settle { activity.state.queue.isNotEmpty() }
        val id = activity.state.queue.single().id
        // The field ends holding 7, the last text given.
        listOf("123456", "1a", "7").forEach { activity.model.setCopies(id, it) }
        assertEquals("7", activity.state.queue.single().copies)
    }

    @Test
    fun errorBodiesBecomeMessages() {
        LanStandIn.connectWifi(context)
        // Each request takes the next answer, so the four connects below see 404, 500, 502 and 503
        // in order.
        val answers = ArrayDeque(
            listOf(
                404 to """{"error":"Printer not found"}""",
                500 to """{"error":{"code":1},"detail":"Paper jam"}""",
                502 to """{"title":"Spooler stopped"}""",
                503 to "not json",
            ),
        )
        // The server binds 5055, the port that connect(host) reaches.
        val server = HttpServer.create(InetSocketAddress(5055), 0)
        server.createContext("/api/printers") { exchange ->
            val (code, body) = answers.removeFirst()
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            // The messages show the fallback order: an error string; detail when error is not a
            // string; title; and for a body that is not JSON, the status's standard reason phrase.
            val messages = List(4) {
                // A connect that succeeded would yield null in place of a message.
                try { await { AgentClient(context).connect(host) }; null } catch (error: IOException) { error.message }
            }
            assertEquals(
                listOf("HTTP 404: Printer not found", "HTTP 500: Paper jam", "HTTP 502: Spooler stopped", "HTTP 503: Service Unavailable"),
                messages,
            )
        } finally {
            server.stop(0)
        }
    }
}
