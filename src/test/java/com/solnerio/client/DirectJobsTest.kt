/*
 * Runs MainActivity's Direct LAN mode end to end: saving, sorting, editing and removing RAW
 * printers, testing a TCP connection, and printing each RawFormat to a RawPrinterStandIn that
 * writes each copy it receives to its own file. Tests use the form through fill and clicks or call
 * the model directly. They wait with settle for background work, then check state, the shown texts
 * and the bytes that landed.
 */
package com.solnerio.client

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import com.solnerio.client.model.FileKind
import com.solnerio.client.model.JobStatus
import com.solnerio.client.model.RawFormat
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.RawPrinterStandIn
import stubs.settle

@RunWith(RobolectricTestRunner::class)
class DirectJobsTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val out get() = File(folder.root, "raw")
    /**
     * Lazy, so port 9100 is bound only when a test names printer, as two tests do on a line of its
     * own.
     */
    private val printer by lazy { RawPrinterStandIn(9100, out) }

    @After
    fun stopPrinter() = printer.close()

    private fun MainActivity.fill(name: String, ip: String, port: String) {
        setText("Name", name)
        setText("IP address", ip)
        setText("Port", port)
    }

    @Test
    fun savedPrintersAreSortedEditedRemovedAndKept() {
        val activity = launch()
        activity.click("Direct LAN")
        activity.fill("Beta", host, "9100")
        activity.click("Save")
        assertTrue(settle { activity.texts().contains("Printer saved.") })
        assertEquals("Beta", activity.state.directPrinter?.name)
        activity.click("Clear")
        assertNull(activity.state.directPrinter)
        activity.fill("alpha", host, "9101")
        activity.click("Save")
        // Names sort ignoring case; plain string order would put Beta before alpha.
        assertEquals(listOf("alpha", "Beta"), activity.state.directPrinters.map { it.name })
        // Edit acts on the selected printer, alpha; Cancel drops the rename, and its line still
        // shows the address and the format it was saved with when none was chosen.
        activity.click("Edit")
        activity.setText("Name", "gamma")
        activity.click("Cancel")
        assertTrue(activity.texts().contains("$host:9101 · JPEG image"))
        activity.click("Edit")
        // Remove runs in the background, hence the settle.
        activity.click("Remove")
        settle { !activity.state.busy }
        assertEquals(listOf("Beta"), activity.state.directPrinters.map { it.name })

        // A fresh activity reads the same store, so the remaining list survives.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { !restarted.state.busy }
        assertEquals(activity.state.directPrinters, restarted.state.directPrinters)
    }

    @Test
    fun testOpensAConnectionOrShowsWhyItCannot() {
        printer
        val activity = launch()
        activity.click("Direct LAN")
        activity.fill("Desk", host, "9100")
        activity.click("Test")
        assertTrue(settle { activity.texts().contains("TCP connection opened. No print data was sent.") })
        // Nothing listens on 9101, so the connection fails and the message names the port.
        activity.setText("Port", "9101")
        activity.click("Test")
        assertTrue(settle { activity.texts().contains("Could not connect. Check that RAW TCP is enabled on port 9101.") })
        activity.setText("IP address", "10.55.1.9")
        activity.click("Test")
        assertTrue(settle { activity.texts().contains("The printer must be on your current Wi-Fi or Ethernet subnet.") })
    }

    @Test
    fun printAllSendsEachCopyInThePrintersFormat() {
        val image = png(folder.newFile("a.png"))
        val document = pdf(folder.newFile("b.pdf"))
        val bytes = folder.newFile("c.prn").apply { writeBytes(byteArrayOf(0x1B, 0x45, 0x41)) }
        val cases = listOf(RawFormat.RAW_IMAGE to image, RawFormat.ESC_POS_384 to image, RawFormat.RAW_PDF to document, RawFormat.RAW_BYTES to bytes)
        printer
        val activity = launch()
        activity.click("Direct LAN")
        val landed = cases.map { (format, file) ->
            activity.model.saveDirect(activity.state.directPrinter?.id, "Desk", host, "9100", format)
            settle { !activity.state.busy && activity.state.directPrinter?.formatMode == format }
            // The printer-ready file button appears only for RAW_BYTES.
            assertEquals(format == RawFormat.RAW_BYTES, activity.texts().contains("Add printer-ready file"))
            activity.model.clear()
            activity.model.addFiles(listOf(Uri.fromFile(file)))
            settle { activity.state.queue.isNotEmpty() }
            activity.setText("Copies", "2")
            // Two copies should add exactly two files, so the count before printing is the
            // baseline.
            val before = out.list()!!.size
            activity.click("Print All")
            assertTrue(settle { !activity.state.printing })
            assertEquals(JobStatus.Sent, activity.state.queue.single().status)
            assertTrue(settle { out.list()!!.size == before + 2 })
            out.listFiles()!!.sortedBy { it.name }.takeLast(2).map { it.readBytes() }
        }
        // Both copies of each case are identical.
        landed.forEach { (first, second) -> assertArrayEquals(first, second) }
        assertNotNull(BitmapFactory.decodeByteArray(landed[0][0], 0, landed[0][0].size))
        val escPos = landed[1][0]
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0), escPos.copyOf(6))
        assertArrayEquals(byteArrayOf(0x0A, 0x0A, 0x0A), escPos.copyOfRange(escPos.size - 3, escPos.size))
        // PDF and raw bytes pass through unchanged.
        assertArrayEquals(document.readBytes(), landed[2][0])
        assertArrayEquals(bytes.readBytes(), landed[3][0])
    }

    @Test
    fun printerReadyFilesAreQueuedAsRawInFileBytesMode() {
        val activity = launch()
        activity.click("Direct LAN")
        activity.model.saveDirect(null, "Desk", host, "9100", RawFormat.RAW_BYTES)
        settle { !activity.state.busy }
        activity.click("Add printer-ready file")
        // In RAW_BYTES mode the picker accepts any type, and the .zpl file queues as Raw.
        assertArrayEquals(arrayOf("*/*"), shadowOf(activity).peekNextStartedActivityForResult().intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        activity.pick(folder.newFile("label.zpl"))
        assertEquals(listOf(FileKind.Raw), activity.state.queue.map { it.kind })
    }
}
