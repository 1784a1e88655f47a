/*
 * Sends one PDF to a group of printers, one target after another. A selected PDF is first copied
 * from its content URI into a temporary cache file. That copy is limited to 20 MiB and can be
 * cancelled while it waits for data. Direct LAN printers in a raw mode get the whole file. Every
 * other target gets each page drawn as a PNG and sent as its own one-copy job. A failure on one
 * target is recorded and the loop moves on, but cancellation is always rethrown.
 */
package com.solnerio.client.printservice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import android.util.Log
import com.solnerio.client.model.FileKind
import com.solnerio.client.model.PrintJob
import com.solnerio.client.model.PrinterTarget
import com.solnerio.client.model.RawFormat
import com.solnerio.client.network.AgentClient
import com.solnerio.client.network.DirectPrinterStore
import com.solnerio.client.network.RawSocketPrinterClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class GroupPrintDispatcher(
    context: Context,
) {
    /**
     * The agent client handles PC targets and the raw socket client handles direct LAN targets.
     */
    private val agent = AgentClient(context)
    private val raw = RawSocketPrinterClient(context)
    private val directStore = DirectPrinterStore(context)
    private val resolver = context.contentResolver
    /**
     * Every temporary PDF and PNG is created here and deleted in a finally block.
     */
    private val cache = context.cacheDir

    /**
     * PC printers come first, followed by the stored direct printers whose ids were selected. The
     * direct printers keep the store's order, and the store is not read when no direct ids were
     * selected.
     */
    suspend fun targets(selection: GroupSelection): List<PrinterTarget> {
        val direct = if (selection.directIds.isEmpty()) emptyList() else {
            directStore.load().filter { printer -> printer.id in selection.directIds }
        }
        return selection.pcPrinters + direct
    }

    suspend fun printSelectedPdf(target: PrinterTarget.PcAgentPrinter, job: PrintJob) {
        // The null check on copyCount runs inside the lambda, so a missing count fails only after
        // the PDF has been spooled.
        return withSelectedPdf(job) { pdf -> send(target, pdf, requireNotNull(job.copyCount)) }
    }

    suspend fun printSelectedReceipt(
        job: PrintJob,
        targets: List<PrinterTarget>,
        progress: suspend (processed: Int, successes: Int) -> Unit,
    ): DispatchResult {
        return withSelectedPdf(job) { pdf ->
            dispatch("Receipt ${job.id}", pdf, requireNotNull(job.copyCount), targets, progress)
        }
    }

    /**
     * Runs on the IO dispatcher. The temporary copy exists only while print runs and is deleted on
     * success, failure or cancellation.
     */
    private suspend fun <T> withSelectedPdf(job: PrintJob, print: suspend (File) -> T): T =
        withContext(Dispatchers.IO) {
            val pdf = File.createTempFile("queue-pdf-", ".pdf", cache)
            try {
                val input = resolver.openFileDescriptor(job.uri, "r")
                    ?: throw IOException("Could not open the selected PDF.")
                input.use { spool(it, pdf) }
                print(pdf)
            } finally {
                pdf.delete()
            }
        }

    suspend fun dispatch(
        jobId: String,
        pdf: File,
        copies: Int,
        targets: List<PrinterTarget>,
        progress: suspend (processed: Int, successes: Int) -> Unit,
    ): DispatchResult {
        val successful = ArrayList<PrinterTarget>()
        val errors = ArrayList<String>()
        for ((index, target) in targets.withIndex()) {
            // This produces labels such as "Receipt 7 target 2/3 (DirectLanPrinter)".
            val operation = "$jobId target ${index + 1}/${targets.size} (${target.javaClass.simpleName})"
            coroutineContext.ensureActive()
            Log.d(GROUP_PRINT_TAG, "$operation dispatching")
            try {
                send(target, pdf, copies)
                successful.add(target)
                Log.d(GROUP_PRINT_TAG, "$operation sent")
            } catch (failure: Exception) {
                // Cancellation must stop the whole dispatch rather than being counted as one
                // printer's failure.
                if (failure is CancellationException) throw failure
                Log.e(GROUP_PRINT_TAG, "$operation failed", failure)
                val printerName = when (target) {
                    is PrinterTarget.PcAgentPrinter -> "${target.pcName} / ${target.printerName}"
                    is PrinterTarget.DirectLanPrinter -> target.name
                }
                errors.add("$printerName: ${failure.message ?: "Sending failed."}")
            }
            // Progress is reported after every target, whether it failed or not. For example, with
            // three targets where only the second fails, the calls are (1,1), (2,1) and (3,2).
            progress(index + 1, successful.size)
        }
        // The error text is capped at 1200 characters, which can cut a message in the middle.
        val detail = errors.joinToString("\n").take(1200)
        return DispatchResult(
            successful.size,
            "Dispatched to ${successful.size} of ${targets.size} printers." +
                if (detail.isEmpty()) "" else "\n$detail",
            successful,
        )
    }

    private suspend fun send(target: PrinterTarget, pdf: File, copyCount: Int) {
        // This target is rejected before any data is sent.
        if (target is PrinterTarget.PcAgentPrinter && target.requiresSaveAsDialog()) {
            throw IOException(
                "This Windows PDF printer needs a Save As filename. Use Save as PDF in Android instead.",
            )
        }

        // Raw modes skip rendering entirely: the PDF file and the copy count go to the raw client
        // as a single job.
        if (
            target is PrinterTarget.DirectLanPrinter &&
            target.formatMode in setOf(RawFormat.RAW_PDF, RawFormat.RAW_BYTES)
        ) {
            raw.print(target, pdf.fileJob(FileKind.Pdf, copyCount))
            return
        }

        val descriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)
        // The renderer takes ownership of the descriptor once it is constructed.
        val pdfRenderer = try {
            PdfRenderer(descriptor)
        } catch (error: Exception) {
            // The descriptor is closed here only because the constructor failed and never took
            // ownership of it.
            descriptor.close()
            throw error
        }
        pdfRenderer.use { renderer ->
            if (renderer.pageCount == 0) throw IOException("The print document contains no pages.")
            // One PNG file is reused and overwritten for every page.
            val page = File.createTempFile("group-page-", ".png", cache)
            try {
                // Copies form the outer loop, so the output is collated. Two copies of a 3-page
                // PDF send pages 1, 2, 3, 1, 2, 3, each as a one-copy image job.
                repeat(copyCount) { copyIndex ->
                    repeat(renderer.pageCount) { pageIndex ->
                        try {
                            // PdfRenderer is synchronous. Honor cancellation between page renders and network operations.
                            coroutineContext.ensureActive()
                            val paperWidth = renderer.openPage(pageIndex).use { pdfPage ->
                                renderPage(pdfPage, page)
                                // Width 162–166 gives 58, 224–229 gives 80, and any other width
                                // gives null, so a 164-wide page yields 58. Only the PC agent
                                // receives this value.
                                when (pdfPage.width) {
                                    in 162..166 -> 58
                                    in 224..229 -> 80
                                    else -> null
                                }
                            }
                            val image = page.fileJob(FileKind.Image, 1)
                            when (target) {
                                is PrinterTarget.PcAgentPrinter -> agent.print(target, image, paperWidth)
                                is PrinterTarget.DirectLanPrinter -> raw.print(target, image)
                            }
                        } catch (failure: Exception) {
                            // The first failure stops the remaining pages and copies for this
                            // target. The message then reads like "Copy 2, page 1: …", and
                            // dispatch records it.
                            if (failure is CancellationException) throw failure
                            throw IOException(
                                "Copy ${copyIndex + 1}, page ${pageIndex + 1}: ${failure.message ?: "Sending failed."}",
                                failure,
                            )
                        }
                    }
                }
            } finally {
                page.delete()
            }
        }
    }

    private fun renderPage(page: PdfRenderer.Page, output: File) {
        // The page is scaled to fit within 1600×2000 while keeping its aspect ratio, so small
        // pages are enlarged. A 612×792 page gets min(2.614, 2.525) and becomes a 1545×2000
        // bitmap, and the coerceAtLeast(1) calls keep each dimension at least 1.
        val scale = min(1600.0 / page.width, 2000.0 / page.height)
        val bitmap = Bitmap.createBitmap(
            (page.width * scale).roundToInt().coerceAtLeast(1),
            (page.height * scale).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        try {
            // PdfRenderer draws onto the existing pixels, so without this fill the blank areas of
            // the page would stay transparent in the PNG.
            bitmap.eraseColor(Color.WHITE)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
            FileOutputStream(output).use { stream ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw IOException("Could not encode the print page as PNG.")
                }
            }
        } finally {
            // The pixel memory is freed even when PNG encoding fails.
            bitmap.recycle()
        }
    }

    /**
     * Returns the number of bytes copied. It throws if the input is empty or larger than 20 MiB,
     * and the caller deletes any partial file.
     */
    suspend fun spool(input: ParcelFileDescriptor, file: File): Int {
        ParcelFileDescriptor.AutoCloseInputStream(input).use { source ->
            file.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0
                val descriptors = arrayOf(
                    StructPollfd().apply {
                        fd = source.fd
                        events = OsConstants.POLLIN.toShort()
                    },
                )
                while (true) {
                    coroutineContext.ensureActive()
                    // The 250 ms poll timeout lets a descriptor that produces no data still notice
                    // cancellation.
                    val ready = Os.poll(descriptors, 250)
                    // Zero ready descriptors means the wait timed out, so the loop goes back to
                    // check cancellation again.
                    if (ready == 0) continue
                    coroutineContext.ensureActive()
                    val count = source.read(buffer)
                    if (count < 0) break
                    total += count
                    // The size check runs before the write, so the chunk that crosses 20,971,520
                    // bytes is never written.
                    if (total > 20 * 1024 * 1024) throw IOException("Print documents must be 20 MiB or smaller.")
                    output.write(buffer, 0, count)
                }
                if (total == 0) throw IOException("The print document is empty.")
                return total
            }
        }
    }

    /**
     * Builds a job with id 0, this file's URI and name, and the copy count as a string.
     */
    private fun File.fileJob(kind: FileKind, copies: Int): PrintJob = PrintJob(
        0L,
        Uri.fromFile(this),
        name,
        kind,
        copies.toString(),
    )
}
