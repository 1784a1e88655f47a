/*
 * Checks the rules for the printer group under Robolectric: which printers the target list shows
 * and ticks, when the current destination is offered for the group, which shared content is
 * queued, which targets a failed group receipt still owes, and how group dispatch reports
 * progress. One AgentStandIn serves the four names for every test; it is built in @Before, before
 * any activity scans, and closed in @After. The screen tests go through launch and settle, and
 * read the screen only through its semantics texts and checkboxes.
 */
package com.solnerio.client

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import com.solnerio.client.model.FileKind
import com.solnerio.client.model.JobStatus
import com.solnerio.client.model.PrintJob
import com.solnerio.client.model.Printer
import com.solnerio.client.model.PrinterTarget
import com.solnerio.client.model.RawFormat
import com.solnerio.client.printservice.GroupPrintDispatcher
import com.solnerio.client.printservice.GroupPrinterStore
import com.solnerio.client.printservice.GroupSelection
import com.solnerio.client.viewmodel.PrintState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.AgentStandIn
import stubs.settle

@RunWith(RobolectricTestRunner::class)
class GroupRulesTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()
    private val names = listOf("Laser", "Label", "Microsoft Print to PDF", "Microsoft Print to PDF (2)")
    /**
     * Lazy because the temporary folder's root exists only once the rule has run; building it
     * opens TCP 5055 and UDP 45678, and only Laser passes true as the second Printer argument.
     */
    private val agent by lazy { AgentStandIn("OFFICE-PC", host, names.map { Printer(it, it == "Laser", true, false) }, File(folder.root, "agent")) }

    @Before
    fun startAgent() {
        // Reading agent builds it, so its ports are open before launch() scans, and @After frees
        // them for the next test.
        agent
    }

    @After
    fun stopAgent() = agent.close()

    /**
     * Port 5055 is where AgentStandIn listens; another port names the same PC and printer at a
     * different address.
     */
    private fun pc(name: String, port: Int = 5055) = PrinterTarget.PcAgentPrinter(host, port, "OFFICE-PC", name, false, true, false)

    @Test
    fun theGroupListsItsTargetsFirstThenOtherFoundPrintersButSaveAsOnes() {
        runBlocking { GroupPrinterStore(context).save(GroupSelection(listOf(pc("Microsoft Print to PDF"), pc("Label")))) }
        val activity = launch()
        activity.click("Choose targets")
        val texts = activity.texts()
        // Saved targets come first in their saved order, then the other found printer Laser;
        // Microsoft Print to PDF (2) is expected to be missing, while the grouped Microsoft Print
        // to PDF stays and carries the Save As note checked next.
        assertEquals(listOf("Microsoft Print to PDF", "Label", "Laser"), texts.filter { it in names })
        assertEquals(true, texts.contains("Skipped by system printing · requires Save As on Windows"))
        // Assumes the list's three rows are the only checkboxes on screen: the two saved targets
        // ticked and Laser not.
        assertEquals(
            listOf(ToggleableState.On, ToggleableState.On, ToggleableState.Off),
            activity.checkboxes().map { it.config[SemanticsProperties.ToggleableState] },
        )
    }

    @Test
    fun onlyATargetNotYetGroupedAtItsAddressAndNeedingNoSaveAsIsOffered() {
        val activity = launch()
        fun offered() = activity.texts().contains("Add current destination")
        fun group(printer: PrinterTarget.PcAgentPrinter, selected: Boolean) {
            activity.model.selectGroupPc(printer, selected)
            // Each change is saved in the background, so the check waits until groupBusy clears.
            settle { !activity.state.groupBusy }
        }
        assertEquals(true, offered())
        // Grouping Laser at port 5055, the current destination, hides the offer.
        group(pc("Laser"), true)
        assertEquals(false, offered())
        // The offer is expected back after Laser is grouped at port 5056, so a grouped entry is
        // tied to its address as well as its name.
        group(pc("Laser", 5056), true)
        assertEquals(true, offered())
        // A destination that needs Save As on Windows is never offered, even though it is not
        // grouped.
        activity.model.selectPrinter("Microsoft Print to PDF (2)")
        assertEquals(false, offered())
        // In direct mode the newly saved raw printer Desk becomes the destination and is offered
        // until its id is grouped.
        activity.model.selectMode(true)
        activity.model.saveDirect(null, "Desk", host, "9100", RawFormat.RAW_PDF)
        settle { !activity.state.busy }
        assertEquals(true, offered())
        activity.model.selectGroupDirect(activity.state.directPrinter!!.id, true)
        settle { !activity.state.groupBusy }
        assertEquals(false, offered())
    }

    @Test
    fun onlyContentThatStartsWithThePdfHeaderIsQueued() {
        val activity = launch()
        fun share(name: String, content: String): String? {
            // Each call uses its own name, so the queue check below can tell the new item from
            // earlier ones.
            val uri = Uri.parse("content://com.example.pos/$name")
            // The shadow resolver returns these bytes when the app opens the URI.
            shadowOf(context.contentResolver).registerInputStream(uri, content.byteInputStream())
            val intent = Intent("com.solnerio.client.QUEUE_PDF").setDataAndType(uri, "application/pdf")
            // onNewIntent is protected, so it is called by reflection, as when a share reaches a
            // running activity.
            ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
            // Waits for either outcome: the item in the queue or a message.
            settle { activity.state.queue.any { it.name == name } || activity.state.fileMessage != null }
            // The message is taken before model.clear() runs, so each share is judged after that
            // reset.
            return activity.state.fileMessage.also { activity.model.clear() }
        }
        // A full header such as %PDF-1.7 passes; the bare four bytes %PDF and an empty stream are
        // both rejected as not valid, and the same good content named d.txt gets the other
        // message, so the name is checked as well as the bytes.
        assertEquals(null, share("a.pdf", "%PDF-1.7\n"))
        assertEquals("The shared item is not a valid PDF receipt.", share("b.pdf", "%PDF"))
        assertEquals("The shared item is not a valid PDF receipt.", share("c.pdf", ""))
        assertEquals("The shared item is not a PDF receipt.", share("d.txt", "%PDF-1.7\n"))
    }

    @Test
    fun aReceiptStillOwesOnlyTheTargetsThatDidNotGetIt() {
        val desk = PrinterTarget.DirectLanPrinter("d1", "Desk", host, 9100)
        val bar = PrinterTarget.DirectLanPrinter("d2", "Bar", host, 9101)
        // deliveredTo spells the printer LASER, names the PC office-pc at another IP, and renames
        // Desk, yet those two still count as delivered.
        val receipt = PrintJob(1, Uri.EMPTY, "r.pdf", FileKind.Pdf, groupReceipt = true, status = JobStatus.Failed,
            deliveredTo = listOf(pc("LASER").copy(pcName = "office-pc", pcIp = "10.55.0.9"), desk.copy(name = "Renamed")))
        val state = PrintState(
            groupPcPrinters = listOf(pc("Laser"), pc("Label")),
            directPrinters = listOf(desk, bar),
            groupDirectIds = setOf("d1", "d2"),
            queue = listOf(PrintJob(2, Uri.EMPTY, "a.png", FileKind.Image), receipt),
        )
        // Only Label and Bar remain: the PC match ignores case and the IP, the direct match goes
        // by id d1, and the a.png job, not a group receipt, adds nothing.
        assertEquals(listOf(pc("Label"), bar), state.remainingReceiptTargets)
        // A receipt whose status is Sent owes nothing.
        assertEquals(emptyList<PrinterTarget>(), state.copy(queue = listOf(receipt.copy(status = JobStatus.Sent))).remainingReceiptTargets)
    }

    @Test
    fun progressCountsEveryTargetTriedAndTheOnesThatGotIt() {
        // The dispatcher runs without an activity, so the Wi-Fi link is set up here.
        stubs.LanStandIn.connectWifi(context)
        // Nothing listens on 9101 in this test, so Desk fails to connect while Laser reaches the
        // agent on 5055.
        val down = PrinterTarget.DirectLanPrinter("d1", "Desk", host, 9101, RawFormat.RAW_PDF)
        val calls = mutableListOf<Pair<Int, Int>>()
        val result = await {
            GroupPrintDispatcher(context).dispatch("Receipt 1", pdf(folder.newFile()), 1, listOf(down, pc("Laser"))) { done, sent -> calls += done to sent }
        }
        // After the first target ends nothing has been sent; after both, one of two has it.
        assertEquals(listOf(1 to 0, 2 to 1), calls)
        // The message opens with the count and adds one line for each failed target, prefixed by
        // its name.
        assertEquals(
            "Dispatched to 1 of 2 printers.\nDesk: Copy 1 of 1: Could not connect. Check that RAW TCP is enabled on port 9101. Check the printer before retrying.",
            result.message,
        )
    }
}
