// Stand-in for the Windows PC print agent (LocalPrintAgent), built from what AgentClient,
// AgentReply and Printer expect of it. It answers DISCOVER_PRINT_SERVER on UDP 45678 and
// GET /api/printers on port 5055 with its reply, and takes POST /api/print. The printers behind
// it are devices and are not rebuilt: each job is written to a file of its own in the output
// folder, named with its number, printer, copies, receipt width and file type.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.solnerio.client.model.AgentReply
import com.solnerio.client.model.Printer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.Base64
import kotlin.concurrent.thread

class AgentStandIn(
    private val pcName: String,
    private val ipAddress: String?,
    private val printers: List<Printer>,
    private val output: File,
) : Closeable {
    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(5055), 0)
    private val udp = DatagramSocket(45678)
    private var jobs = 0

    val reply: String get() = gson.toJson(AgentReply("LocalPrintAgent", pcName, ipAddress, 5055, printers))

    init {
        output.mkdirs()
        http.createContext("/api/printers") { respond(it, 200, reply) }
        http.createContext("/api/print") { exchange ->
            val (code, body) = try {
                print(gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java))
            } catch (error: RuntimeException) {
                400 to "The request is not a print job: ${error.message}"
            }
            respond(exchange, code, if (code == 200) body else gson.toJson(mapOf("error" to body)))
        }
        http.start()
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(1024), 1024)
            while (!udp.isClosed) {
                runCatching { udp.receive(packet) }.getOrNull() ?: break
                if (String(packet.data, 0, packet.length) != "DISCOVER_PRINT_SERVER") continue
                val answer = reply.toByteArray()
                udp.send(DatagramPacket(answer, answer.size, packet.socketAddress))
            }
        }
    }

    @Synchronized
    private fun print(job: JsonObject): Pair<Int, String> {
        val printer = job["PrinterName"].asString
        if (printers.none { it.name == printer }) return 404 to "Printer '$printer' was not found on $pcName."
        val copies = job["Copies"].asInt
        if (copies !in 1..32767) return 400 to "Copies must be 1 to 32767."
        val data = Base64.getDecoder().decode(job["Base64Data"].asString)
        val width = job["ReceiptWidthMm"]?.let { "-${it.asInt}mm" }.orEmpty()
        val name = "%03d-%s-x%d%s.%s".format(++jobs, printer.replace('/', '_'), copies, width, job["FileType"].asString)
        File(output, name).writeBytes(data)
        return 200 to "{\"Status\":\"Printed\"}"
    }

    private fun respond(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        udp.close()
        http.stop(0)
    }
}
