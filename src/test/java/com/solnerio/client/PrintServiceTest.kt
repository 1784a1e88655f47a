package com.solnerio.client

import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintJobInfo
import com.solnerio.client.model.Printer
import com.solnerio.client.model.PrinterTarget
import com.solnerio.client.model.RawFormat
import com.solnerio.client.network.DirectPrinterStore
import com.solnerio.client.printservice.GroupPrinterStore
import com.solnerio.client.printservice.GroupSelection
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AgentStandIn
import stubs.LanStandIn
import stubs.PrintSpoolerStandIn
import stubs.RawPrinterStandIn
import stubs.settle

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Port 5055 is the agent's HTTP port; a fresh target is built on each read.
     */
    private val laser get() = PrinterTarget.PcAgentPrinter(host, 5055, "OFFICE-PC", "Laser", true, true, false)
    /**
     * Port 9100 is where RawPrinterStandIn listens in the first test, which expects RAW_PDF to
     * send the PDF bytes unchanged.
     */
    private val desk get() = PrinterTarget.DirectLanPrinter("desk", "Desk", host, 9100, RawFormat.RAW_PDF)
    /**
     * A two-page PDF, made on first use and shared by every job within one test.
     */
    private val document by lazy { pdf(folder.newFile("job.pdf"), pages = 2) }

    /**
     * Each test needs the Wi-Fi link before the service looks for its targets.
     */
    @Before
    fun connect() = LanStandIn.connectWifi(app)

    /**
     * The group names direct printers only by id, so they are saved to DirectPrinterStore as well.
     */
    private fun group(vararg targets: PrinterTarget) = runBlocking {
        DirectPrinterStore(app).save(targets.filterIsInstance<PrinterTarget.DirectLanPrinter>())
        GroupPrinterStore(app).save(
            GroupSelection(targets.filterIsInstance<PrinterTarget.PcAgentPrinter>(), targets.filterIsInstance<PrinterTarget.DirectLanPrinter>().map { it.id }.toSet()),
        )
    }

    /**
     * True once the job has left queued and started for any other state, false if that takes
     * longer than the time-out.
     */
    private fun PrintSpoolerStandIn.ended(job: android.print.PrintJobId, timeoutMs: Long = 20_000) =
        settle(timeoutMs) { state(job) !in listOf(PrintJobInfo.STATE_QUEUED, PrintJobInfo.STATE_STARTED) }

    /**
     * The summary the service last saved, read fresh on each use.
     */
    private val lastResult get() = runBlocking { GroupPrinterStore(app).lastResult() }

    @Test
    fun aJobFromAnotherAppGoesToEveryGroupTarget() {
        val agentOut = File(folder.root, "agent")
        val rawOut = File(folder.root, "raw")
        group(laser, desk)
        AgentStandIn("OFFICE-PC", host, listOf(Printer("Laser", true, true, false)), agentOut).use {
            RawPrinterStandIn(9100, rawOut).use {
                val spooler = PrintSpoolerStandIn()
                // Discovery has to start before the service adds its printer, and the wait lets
                // the service's reply arrive on the main looper.
                spooler.discover()
                assertTrue(settle { spooler.printers.isNotEmpty() })
                val printer = spooler.printers.single()
                // The service offers one printer for the whole group, with receipt sizes beside A4
                // and Letter, A4 as the default, and 203 dpi only.
                assertEquals("LocalPrint Group", printer.name)
                assertEquals(listOf("ISO_A4", "NA_LETTER", "RECEIPT_58", "RECEIPT_80"), printer.capabilities!!.mediaSizes.map { it.id })
                assertEquals(PrintAttributes.MediaSize.ISO_A4, printer.capabilities!!.defaults.mediaSize)
                assertEquals(listOf(203), printer.capabilities!!.resolutions.map { it.horizontalDpi })

                val job = spooler.queue(document)
                assertTrue(spooler.ended(job))
                assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.state(job))
                assertEquals(1f, spooler.jobs.getValue(job).progress)
                assertEquals("Dispatched to 2 of 2 printers.", lastResult)
                // The two-page job reaches the agent as two files, one for each request it took,
                // while the raw printer gets one.
                assertEquals(2, agentOut.list()!!.size)
                // The raw file may still be landing after the job is marked done, so the test
                // waits for it.
                assertTrue(settle { rawOut.list()?.size == 1 })
                // The raw printer gets the PDF byte for byte.
                assertEquals(document.readBytes().toList(), File(rawOut, "001.bin").readBytes().toList())
            }
        }
    }

    @Test
    fun aJobFailsWithoutTargetsOrWhenEveryTargetFails() {
        val spooler = PrintSpoolerStandIn()
        // With no group saved, the job fails at once with this hint, which also becomes the last
        // result.
        val lonely = spooler.queue(document)
        assertTrue(spooler.ended(lonely))
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.state(lonely))
        assertEquals("Select at least one target in LAN Print's System printing section.", spooler.messages[lonely])
        assertEquals(spooler.messages[lonely], lastResult)

        group(laser, desk)
        val job = spooler.queue(document)
        assertTrue(spooler.ended(job))
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.state(job))
        val lines = spooler.messages[job]!!.lines()
        assertEquals("Dispatched to 0 of 2 printers.", lines[0])
        assertTrue(lines[1], lines[1].startsWith("OFFICE-PC / Laser: Copy 1, page 1: "))
        assertTrue(lines[2], lines[2].startsWith("Desk: Copy 1 of 1: Could not connect."))
    }

    @Test
    fun aCancelStopsTheWorkerAndTheDeadlineFailsAStalledJob() {
        group(laser)
        // A PC that takes the request and never answers.
        val connections = LinkedBlockingQueue<Socket>()
        ServerSocket(5055).use { stalled ->
            thread(isDaemon = true) { while (true) connections += runCatching { stalled.accept() }.getOrNull() ?: break }
            val spooler = PrintSpoolerStandIn()
            val cancelled = spooler.queue(document)
            // Waits until the worker has connected, so the cancel hits a send in progress.
            assertTrue(settle { connections.isNotEmpty() })
            spooler.cancel(cancelled)
            assertTrue(settle { spooler.state(cancelled) == PrintJobInfo.STATE_CANCELED })
            // The stopped worker drops its request well before the client's own time-outs.
            connections.take().apply { soTimeout = 5_000 }.getInputStream().readAllBytes()

            // take() emptied the queue, so the wait below is for this job's own connection.
            val timedOut = spooler.queue(document)
            assertTrue(settle { connections.isNotEmpty() })
            // Moving the main clock past 61 seconds fires the 60-second deadline while the socket
            // stays silent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
            assertEquals(PrintJobInfo.STATE_FAILED, spooler.state(timedOut))
            assertEquals(
                "Dispatched to 0 of 1 printers. Print job timed out after 60 seconds. Check your printers before retrying.",
                spooler.messages[timedOut],
            )
        }
    }

    @Test
    fun staleQueuedAndStartedJobsAreClosed() {
        // Marks the app as updated at 1,000 ms, so a job created at 999 ms predates the update.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 1_000
        val spooler = PrintSpoolerStandIn()
        // None of these three is delivered through onPrintJobQueued, yet the service is expected
        // to close each.
        val old = spooler.queue(document, createdAt = 999, deliver = false)
        val undelivered = spooler.queue(document, deliver = false)
        val orphan = spooler.queue(document, state = PrintJobInfo.STATE_STARTED, deliver = false)
        val main = shadowOf(Looper.getMainLooper())
        // On the first idle the job older than the update is canceled and the started one fails as
        // interrupted.
        main.idle()
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.state(old))
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.state(orphan))
        assertEquals("Print service was interrupted. Check your printers before retrying.", spooler.messages[orphan])
        // The undelivered job made now is still queued after 10 seconds and canceled by 15, so its
        // grace period ends between those times.
        main.idleFor(Duration.ofSeconds(10))
        assertEquals(PrintJobInfo.STATE_QUEUED, spooler.state(undelivered))
        main.idleFor(Duration.ofSeconds(5))
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.state(undelivered))
    }
}
