/*
 * Covers the LocalPrint Group from MainActivity: choosing PC and direct targets kept by
 * GroupPrinterStore, updating a target found at a new port, showing the last system job, opening
 * print settings, and sending a PDF shared by intent to every target. Each test starts an
 * AgentStandIn with three printers; a RawPrinterStandIn is opened only where a direct target must
 * succeed. receipt registers bytes under a content URI and wraps them in the QUEUE_PDF intent.
 * share hands that intent to a running activity, then waits for it to be accepted or refused.
 */
package com.solnerio.client

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.solnerio.client.model.JobStatus
import com.solnerio.client.model.Printer
import com.solnerio.client.model.PrinterTarget
import com.solnerio.client.model.RawFormat
import com.solnerio.client.printservice.GroupPrinterStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.AgentStandIn
import stubs.RawPrinterStandIn
import stubs.settle
import stubs.startActivityHost

@RunWith(RobolectricTestRunner::class)
class GroupJobsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var agent: AgentStandIn
    private val agentOut get() = File(folder.root, "agent")
    private val rawOut get() = File(folder.root, "raw")

    @Before
    fun startAgent() {
        val printers = listOf(Printer("Laser", true, true, false), Printer("Label", false, true, false), Printer("Microsoft Print to PDF", false, true, false))
        agent = AgentStandIn("OFFICE-PC", host, printers, agentOut)
    }

    @After
    fun stopAgent() = agent.close()

    private fun MainActivity.saveDirect(format: RawFormat) {
        model.saveDirect(null, "Desk", host, "9100", format)
        settle { !state.busy }
    }

    private fun receipt(name: String, content: ByteArray, type: String = "application/pdf"): Intent {
        val uri = Uri.parse("content://com.example.pos/receipts/$name")
        // registerInputStream gives the content resolver these bytes for the uri.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(uri, content.inputStream())
        return Intent("com.solnerio.client.QUEUE_PDF").setDataAndType(uri, type)
    }

    private fun MainActivity.share(intent: Intent) {
        // onNewIntent is protected in Activity, so it is called by reflection, as the system would
        // call it on a new share.
        ReflectionHelpers.callInstanceMethod<Unit>(this, "onNewIntent", ClassParameter.from(Intent::class.java, intent))
        // Done once the receipt is either pending or refused with a file message.
        settle { state.pendingReceipt != null || state.fileMessage != null }
    }

    @Test
    fun targetsAreChosenAddedAndKept() {
        val activity = launch()
        // The current destination is the agent's default, Laser, which becomes the one selected
        // target.
        activity.click("Add current destination")
        assertTrue(settle { activity.texts().contains("LocalPrint Group · 1 selected") })
        // Laser and Label are listed as targets, while the PDF printer is not.
        assertEquals(listOf("Laser", "Label"), activity.texts().filter { it == "Laser" || it == "Label" || it.startsWith("Microsoft") })
        activity.saveDirect(RawFormat.RAW_PDF)
        // The third checkbox adds a target and the first, already ticked, removes one, each change
        // saved in the background.
        activity.checkboxes()[2].click()
        assertTrue(settle { activity.state.groupCount == 2 && !activity.state.groupBusy })
        activity.checkboxes()[0].click()
        assertTrue(settle { activity.state.groupCount == 1 && !activity.state.groupBusy })

        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { !restarted.state.groupBusy }
        // A fresh activity reads the same group from GroupPrinterStore.
        assertEquals(activity.state.groupDirectIds, restarted.state.groupDirectIds)
        assertTrue(restarted.texts().contains("LocalPrint Group · 1 selected"))
    }

    @Test
    fun aPrinterFoundAtANewAddressCanBeUpdated() {
        // The stored target names port 5056 while the agent answers on 5055, so the chooser offers
        // to update it.
        val old = PrinterTarget.PcAgentPrinter(host, 5056, "OFFICE-PC", "Laser", true, true, false)
        val activity = launch()
        activity.model.selectGroupPc(old, true)
        settle { !activity.state.groupBusy }
        activity.click("Choose targets")
        activity.click("Update Laser to $host:5055")
        assertTrue(settle { activity.state.groupPcPrinters.singleOrNull()?.apiPort == 5055 })
    }

    @Test
    fun theLastSystemJobShowsOnResume() {
        // Recorded before launch, so the result is there when the activity resumes.
        GroupPrinterStore(RuntimeEnvironment.getApplication()).recordResult("Dispatched to 2 of 2 printers.")
        val texts = launch().texts()
        assertTrue(texts.containsAll(listOf("Last system job", "Dispatched to 2 of 2 printers.")))
    }

    @Test
    fun printSettingsOpenOrTheFallbackShows() {
        val activity = launch()
        activity.click("Open print settings")
        assertEquals(Settings.ACTION_PRINT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // With checkActivities on, starting an intent that nothing resolves fails, and the click
        // falls back to the text hint.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.click("Open print settings")
        assertTrue(activity.texts().contains("Open Printing in the Android Settings app."))
    }

    @Test
    fun aSharedReceiptGoesToEveryTargetAndARetryToTheRest() {
        val document = pdf(folder.newFile("r.pdf")).readBytes()
        val activity = launch()
        // Nothing listens on 9100 yet, so the direct target will fail the first print.
        activity.saveDirect(RawFormat.RAW_PDF)
        activity.click("Add current destination")
        activity.model.selectGroupDirect(activity.state.directPrinter!!.id, true)
        settle { activity.state.groupCount == 2 && !activity.state.groupBusy }
        activity.share(receipt("receipt.pdf", document))
        assertEquals("receipt.pdf", activity.state.pendingReceipt?.name)

        activity.click("Print receipt")
        assertTrue(settle { !activity.state.printing })
        // Only the agent received the receipt, so a retry is offered.
        assertTrue(activity.texts().containsAll(listOf("2 of 2 processed · 1 sent · 1 failed", "Retry receipt")))
        assertEquals(1, agentOut.list()!!.size)

        val printer = RawPrinterStandIn(9100, rawOut)
        try {
            // The retry goes only to the failed direct target: the agent still holds one file, and
            // the PDF lands unchanged as 001.bin.
            activity.click("Retry receipt")
            assertTrue(settle { !activity.state.printing })
            assertTrue(activity.texts().contains("1 of 1 processed · 1 sent · 0 failed"))
            assertEquals(JobStatus.Sent, activity.state.queue.single().status)
            assertEquals(1, agentOut.list()!!.size)
            assertTrue(settle { rawOut.list()?.size == 1 })
            assertArrayEquals(document, File(rawOut, "001.bin").readBytes())
        } finally {
            printer.close()
        }
    }

    @Test
    fun aReceiptOfTheWrongTypeOrContentIsRefused() {
        startActivityHost()
        // Launched with the receipt typed image/png, so it is refused by type even though its
        // bytes begin like a PDF, and the refusal arrives as a toast.
        val activity = Robolectric.buildActivity(MainActivity::class.java, receipt("a.pdf", "%PDF".toByteArray(), "image/png")).setup().get()
        assertEquals("LAN Print needs a shared PDF receipt.", ShadowToast.getTextOfLatestToast())
        // Typed as PDF but holding plain text, this one is refused for its content.
        activity.share(receipt("b.pdf", "hello".toByteArray()))
        assertEquals("The shared item is not a valid PDF receipt.", activity.state.fileMessage)
    }
}
