/*
 * Drives MainActivity's PC-agent mode end to end under Robolectric, against an AgentStandIn that
 * serves three printers and writes each job into a temporary folder. Each test launches the
 * activity, acts through labelled fields, clicks and the model, and waits with settle for
 * background work. It then checks activity.state, the shown texts and the files the agent wrote.
 * The agent starts only where a test needs it, so a test that starts it late first sees the app
 * with no PC replying; stopAgent closes whichever one was started.
 */
package com.solnerio.client

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.solnerio.client.model.JobStatus
import com.solnerio.client.model.Printer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import stubs.AgentStandIn
import stubs.settle

@RunWith(RobolectricTestRunner::class)
class AgentJobsTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Only Laser has the first flag set, making it the default the scan selects; the PDF-printer
     * entry exists for the refusal case.
     */
    private val printers = listOf(
        Printer("Label", false, true, false),
        Printer("Laser", true, true, false),
        Printer("Microsoft Print to PDF", false, true, false),
    )
    /**
     * Nullable because tests that start the agent late, or never, must still get through
     * stopAgent.
     */
    private var agent: AgentStandIn? = null
    /**
     * A getter, because folder.root exists only once the rule has created the folder for the
     * running test.
     */
    private val out get() = File(folder.root, "agent")

    private fun startAgent() {
        agent = AgentStandIn("OFFICE-PC", host, printers, out)
    }

    @After
    fun stopAgent() {
        agent?.close()
    }

    @Test
    fun scanFindsThePcAndSelectsItsDefaultPrinter() {
        startAgent()
        val activity = launch()
        assertEquals(listOf("OFFICE-PC" to host), activity.state.servers.map { it.name to it.ip })
        assertTrue(activity.texts().containsAll(listOf("PC: OFFICE-PC · $host", "Printer: Laser")))
        // Selection is synchronous: state.printer changes with no settle.
        activity.model.selectPrinter("Label")
        assertEquals("Label", activity.state.printer)
    }

    @Test
    fun connectByIpAddsThePcAndShowsAMalformedAddress() {
        // No agent runs yet, so the first scan ends with no replies.
        val activity = launch()
        assertEquals("No PCs replied. Try entering the PC IP address.", activity.state.networkMessage)
        // An address with three parts is refused with the IPv4 hint.
        activity.setText("Manual PC IP", "10.55.0")
        activity.click("Connect by IP")
        assertTrue(activity.texts().contains("Enter a Windows PC IPv4 address, such as 192.168.1.50."))
        startAgent()
        activity.setText("Manual PC IP", host)
        activity.click("Connect by IP")
        assertTrue(settle { activity.state.servers.isNotEmpty() && !activity.state.busy })
        assertEquals("Laser", activity.state.printer)
        // Connecting to the same address again still leaves one server in the list.
        activity.click("Connect by IP")
        assertTrue(settle { !activity.state.busy })
        assertEquals(1, activity.state.servers.size)
    }

    @Test
    fun queueTakesPickedFilesAndChecksCopies() {
        val activity = launch()
        activity.click("Add files")
        // The intent is peeked, not consumed; the local-only extra checked below is the one
        // LocalDocuments adds.
        val picker = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertArrayEquals(arrayOf("image/*", "application/pdf"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false))
        // c.txt is neither image nor PDF, so only two files join the queue and one message covers
        // the skip.
        activity.pick(png(folder.newFile("a.png")), pdf(folder.newFile("b.pdf")), folder.newFile("c.txt"))
        assertEquals(listOf("a.png", "b.pdf"), activity.state.queue.map { it.name })
        assertEquals("Some files were skipped (unsupported, unreadable, or already queued).", activity.state.fileMessage)

        val first = activity.state.queue.first().id
        // Zero is below the 1 to 32,767 range, so the error shows and canPrint turns false.
        activity.setText("Copies", "0")
        assertTrue(activity.texts().contains("Enter 1 to 32,767 copies."))
        assertFalse(activity.state.canPrint)
        activity.model.remove(first)
        assertEquals(listOf("b.pdf"), activity.state.queue.map { it.name })
        activity.click("Clear")
        assertTrue(activity.state.queue.isEmpty())

        // A provider that refuses every read, as one does once its read permission is revoked.
        ShadowContentResolver.registerProviderInternal("com.example.revoked", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = throw SecurityException("Permission revoked")
            override fun getType(uri: Uri) = throw SecurityException("Permission revoked")
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        // The revoked URI throws on query and getType, so it is skipped while d.png from the same
        // call is still added; reading runs in the background until readingFiles clears.
        activity.model.addFiles(listOf(Uri.parse("content://com.example.revoked/scan.pdf"), Uri.fromFile(png(folder.newFile("d.png")))))
        assertTrue(settle { !activity.state.readingFiles })
        assertEquals(listOf("d.png"), activity.state.queue.map { it.name })
        assertEquals("Some files were skipped (unsupported, unreadable, or already queued).", activity.state.fileMessage)
    }

    @Test
    fun printAllSendsImagesAndRenderedPdfPagesToThePc() {
        startAgent()
        val activity = launch()
        val image = png(folder.newFile("photo.png"))
        activity.model.addFiles(listOf(Uri.fromFile(image), Uri.fromFile(pdf(folder.newFile("receipt.pdf"), 164f, pages = 2))))
        settle { activity.state.queue.size == 2 }
        // Two copies go only to the image; the PDF keeps one.
        activity.model.setCopies(activity.state.queue.first().id, "2")
        activity.click("Print All")
        assertTrue(settle { !activity.state.printing })
        assertEquals(listOf(JobStatus.Sent, JobStatus.Sent), activity.state.queue.map { it.status })
        assertTrue(activity.texts().contains("2 of 2 processed · 2 sent · 0 failed"))
        val files = out.listFiles()!!.sortedBy { it.name }
        // Files are numbered in arrival order: the image as one job of two copies, then each of
        // the two PDF pages as its own one-copy job tagged 58mm.
        assertEquals(listOf("001-Laser-x2.image", "002-Laser-x1-58mm.image", "003-Laser-x1-58mm.image"), files.map { it.name })
        // The image is sent byte for byte, while a PDF page arrives as a rendered image that still
        // decodes.
        assertArrayEquals(image.readBytes(), files[0].readBytes())
        assertNotNull(BitmapFactory.decodeFile(files[1].path))
    }

    @Test
    fun printToPdfPrinterIsRefused() {
        startAgent()
        val activity = launch()
        // The job to the PDF printer fails with the Save As message, yet it still counts as
        // processed.
        activity.model.selectPrinter("Microsoft Print to PDF")
        activity.model.addFiles(listOf(Uri.fromFile(pdf(folder.newFile("a.pdf")))))
        settle { activity.state.queue.isNotEmpty() }
        activity.click("Print All")
        assertTrue(settle { !activity.state.printing })
        val job = activity.state.queue.single()
        assertEquals(JobStatus.Failed, job.status)
        assertEquals("This Windows PDF printer needs a Save As filename. Use Save as PDF in Android instead.", job.error)
        assertTrue(activity.texts().contains("1 of 1 processed · 0 sent · 1 failed"))
    }
}
