/*
 * Checks the rules under Direct LAN printing: saveDirect's field validation, which file kinds each
 * RawFormat takes, JPEG and 384-dot ESC/POS image scaling, the 20 MiB cap and how a failed copy is
 * named. RawPrintPayload.prepare and RawSocketPrinterClient.print refuse with an IOException.
 * failure turns that into its message, or null on success, so each rule is checked as an expected
 * string.
 */
package com.solnerio.client

import android.graphics.BitmapFactory
import android.net.Uri
import com.solnerio.client.model.FileKind
import com.solnerio.client.model.PrintJob
import com.solnerio.client.model.PrinterTarget
import com.solnerio.client.model.RawFormat
import com.solnerio.client.network.RawPrintPayload
import com.solnerio.client.network.RawSocketPrinterClient
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LanStandIn
import stubs.settle

@RunWith(RobolectricTestRunner::class)
class DirectRulesTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a RawPrintPayload on the application's current content
     * resolver.
     */
    private val payload get() = RawPrintPayload(context.contentResolver)

    private fun job(file: File, kind: FileKind, copies: String = "1") = PrintJob(1, Uri.fromFile(file), file.name, kind, copies)

    private fun failure(block: () -> Unit): String? = try { block(); null } catch (error: IOException) { error.message }

    @Test
    fun saveReportsTheFirstProblemOfNameAddressAndPort() {
        val activity = launch()
        fun save(name: String, ip: String, port: String): String? {
            activity.model.saveDirect(null, name, ip, port, RawFormat.RAW_IMAGE)
            settle { !activity.state.busy }
            return activity.state.directFeedback?.message
        }
        // Checks run name, address, port, and only the first failure is reported: the blank name
        // hides the bad address and port.
        assertEquals("Enter a printer name.", save(" ", "10.55.0", "0"))
        assertEquals("Enter a valid printer IPv4 address.", save("Desk", "10.55.0.256", "0"))
        assertEquals("Enter a TCP port from 1 to 65,535.", save("Desk", host, "65536"))
        // Ports run from 1 to 65,535: 65536 and 0 fail, and 65535 is saved.
        assertEquals("Enter a TCP port from 1 to 65,535.", save("Desk", host, "0"))
        assertEquals("Printer saved.", save("Desk", host, "65535"))
    }

    @Test
    fun eachFormatTakesItsFileKinds() {
        val image = png(folder.newFile("a.png"))
        val document = pdf(folder.newFile("b.pdf"))
        val imageOnly = "The selected printer format requires an image."
        val expected = mapOf(
            RawFormat.RAW_IMAGE to listOf(null, imageOnly, imageOnly),
            RawFormat.ESC_POS_384 to listOf(null, imageOnly, imageOnly),
            RawFormat.RAW_PDF to listOf("PDF passthrough requires a PDF file.", null, "PDF passthrough requires a PDF file."),
            RawFormat.RAW_BYTES to listOf(null, null, null),
        )
        expected.forEach { (format, messages) ->
            val jobs = listOf(job(image, FileKind.Image), job(document, FileKind.Pdf), job(document, FileKind.Raw))
            assertEquals(format.name, messages, jobs.map { failure { payload.prepare(format, it) } })
        }
    }

    @Test
    fun jpegFitsWithoutEnlargingAndEscPosFillsThe384DotRaster() {
        fun jpegSize(width: Int, height: Int): Pair<Int, Int> {
            val bytes = payload.prepare(RawFormat.RAW_IMAGE, job(png(folder.newFile(), width, height), FileKind.Image))
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.width to it.height }
        }
        // Both large images shrink by the same factor, 0.4, keeping their shape; 40 by 20 stays at
        // its size, never enlarged.
        assertEquals(1600 to 400, jpegSize(4000, 1000))
        assertEquals(400 to 2000, jpegSize(1000, 5000))
        assertEquals(40 to 20, jpegSize(40, 20))

        // 40×20, its left half black, becomes 384×192: bands of 128 and 64 lines of 48 bytes.
        val escPos = payload.prepare(RawFormat.ESC_POS_384, job(png(folder.newFile()), FileKind.Image))
        // 384 / 40 is 9.6, so 20 rows become 192 lines, split into bands of 128 and 64: 2 + 6,152
        // + 3,080 + 3 = 9,237 bytes.
        assertEquals(2 + (8 + 48 * 128) + (8 + 48 * 64) + 3, escPos.size)
        // After two leading bytes comes the first band's header, carrying the 48 bytes per line
        // and the 128 lines, which reads as -128 in a signed byte.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, -128, 0), escPos.copyOf(10))
        val second = 2 + 8 + 48 * 128
        assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 48, 0, 64, 0), escPos.copyOfRange(second, second + 8))
        // Each line is 48 bytes; the left 24, 192 dots, are all set, byte 24 on the edge is
        // skipped, and the remaining 23 are clear.
        val firstLine = escPos.copyOfRange(10, 10 + 48)
        // The scaled edge may blur by a dot.
        assertEquals(List(24) { -1 } to List(23) { 0 }, firstLine.take(24).map { it.toInt() } to firstLine.drop(25).map { it.toInt() })
    }

    @Test
    fun filesMustHoldSomethingAndAtMost20MiB() {
        // 20 MiB is 20,971,520 bytes; a file of exactly that size passes, and one more byte is
        // refused.
        val limit = 20 * 1024 * 1024
        val full = folder.newFile().apply { writeBytes(ByteArray(limit)) }
        assertEquals(limit, payload.prepare(RawFormat.RAW_BYTES, job(full, FileKind.Raw)).size)
        full.appendBytes(ByteArray(1))
        assertEquals("Files must be 20 MiB or smaller.", failure { payload.prepare(RawFormat.RAW_BYTES, job(full, FileKind.Raw)) })
        assertEquals("The selected file is empty.", failure { payload.prepare(RawFormat.RAW_PDF, job(folder.newFile(), FileKind.Pdf)) })
    }

    @Test
    fun aFailedCopyNamesItsNumber() {
        LanStandIn.connectWifi(context)
        // Port 9101 has no listener, so the first of two copies fails, and its message carries the
        // copy number and advice to check the printer.
        val target = PrinterTarget.DirectLanPrinter("1", "Desk", host, 9101, RawFormat.RAW_BYTES)
        val file = folder.newFile().apply { writeText("x") }
        val message = failure { await { RawSocketPrinterClient(context).print(target, job(file, FileKind.Raw, "2")) } }
        assertEquals(
            "Copy 1 of 2: Could not connect. Check that RAW TCP is enabled on port 9101. Check the printer before retrying.",
            message,
        )
    }
}
