// The print service's start: does the host's part under Robolectric and no more. With the PC
// agent and RAW printer stand-ins up on the LAN stand-in and a system print group of one target of
// each kind saved, the print spooler stand-in binds GroupPrintService, prints the printer that it
// publishes, queues a two-page PDF and prints how the job ends.
package example

import android.print.PrintJobInfo
import com.solnerio.client.model.Printer
import com.solnerio.client.model.PrinterTarget
import com.solnerio.client.model.RawFormat
import com.solnerio.client.network.DirectPrinterStore
import com.solnerio.client.printservice.GroupPrinterStore
import com.solnerio.client.printservice.GroupSelection
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AgentStandIn
import stubs.LanStandIn
import stubs.PrintSpoolerStandIn
import stubs.RawPrinterStandIn
import stubs.settle

@RunWith(RobolectricTestRunner::class)
class StartPrintService {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val host = System.getProperty("localprint.host")
        // Only laser is served by AgentStandIn, and its flags match those of pc below.
        val laser = Printer("Office Laser", true, true, false)
        AgentStandIn("OFFICE-PC", host, listOf(laser), File("target/agent")).use {
            RawPrinterStandIn(9100, File("target/raw")).use {
                LanStandIn.connectWifi(app)
                // counter points at host:9100, where RawPrinterStandIn listens, with the
                // ESC_POS_384 format.
                val counter = PrinterTarget.DirectLanPrinter("counter", "Front Counter", host, 9100, RawFormat.ESC_POS_384)
                // runBlocking finishes both saves before the spooler binds GroupPrintService, so
                // the group is already stored when it starts.
                runBlocking {
                    DirectPrinterStore(app).save(listOf(counter))
                    val pc = PrinterTarget.PcAgentPrinter(host, 5055, "OFFICE-PC", "Office Laser", true, true, false)
                    // The selection holds the PC target itself but the direct printer only by id,
                    // which resolves to counter saved just above.
                    GroupPrinterStore(app).save(GroupSelection(listOf(pc), setOf(counter.id)))
                }
                val spooler = PrintSpoolerStandIn()
                spooler.discover()
                // Discovery is asynchronous, so settle waits until the service has published at
                // least one printer.
                settle { spooler.printers.isNotEmpty() }
                spooler.printers.forEach { printer ->
                    println("Published printer: ${printer.name}")
                    // capabilities is nullable, so a printer published without them prints only
                    // its name.
                    printer.capabilities?.mediaSizes?.forEach { println("  media: ${it.id} ${it.widthMils}x${it.heightMils} mils") }
                    printer.capabilities?.resolutions?.forEach { println("  resolution: ${it.horizontalDpi} dpi") }
                }
                val document = File("target/print-service-job.pdf")
                PDDocument().use { pdf ->
                    repeat(2) { index ->
                        val page = PDPage(PDRectangle(226f, 400f))
                        pdf.addPage(page)
                        // Each page's filled 180 by 60 rectangle sits 100 points lower than the
                        // last, at y 300 on the first page and 200 on the second.
                        PDPageContentStream(pdf, page).use { it.addRect(20f, 300f - index * 100, 180f, 60f); it.fill() }
                    }
                    pdf.save(document)
                }
                val job = spooler.queue(document)
                // Any state other than completed after the wait, including a job still running at
                // 30,000, is reported as failed with the spooler's message for it.
                settle(30_000) { spooler.state(job) == PrintJobInfo.STATE_COMPLETED || spooler.state(job) == PrintJobInfo.STATE_FAILED }
                val state = if (spooler.state(job) == PrintJobInfo.STATE_COMPLETED) "completed" else "failed: ${spooler.messages[job]}"
                println("Job ${document.name}: $state")
                println("Last system job: ${runBlocking { GroupPrinterStore(app).lastResult() }}")
            }
        }
        // list() gives null when the folder was never created; sorting puts the numbered job files
        // in arrival order.
        println("PC agent stand-in jobs: ${File("target/agent").list()?.sorted()}")
        println("RAW printer stand-in jobs: ${File("target/raw").list()?.sorted()}")
    }
}
