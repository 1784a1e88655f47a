// Stand-in for a RAW TCP printer: a device, so nothing is decoded. It listens on the given port
// and writes the bytes of each connection to a file of its own (001.bin, 002.bin, …) in the
// output folder.
package stubs

import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * Connections are served one after another on one thread, each copied until its client closes.
 */
class RawPrinterStandIn(port: Int, private val output: File) : Closeable {
    private val server = ServerSocket(port)

    init {
        output.mkdirs()
        thread(isDaemon = true) {
            var connections = 0
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                socket.use { File(output, "%03d.bin".format(++connections)).outputStream().use(it.getInputStream()::copyTo) }
            }
        }
    }

    override fun close() = server.close()
}
