/*
 * Turns a selected file into the bytes sent to a raw printer, chosen by RawFormat. PDF and byte
 * passthrough read the whole stream under a 20 MiB limit. Both image formats open the file twice:
 * once to read its size and once to decode a downsampled bitmap. That bitmap is scaled onto a
 * white canvas and handed to an encoder, either JPEG or an ESC/POS monochrome raster. Both bitmaps
 * are recycled after encoding.
 */
package com.solnerio.client.network

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.solnerio.client.model.FileKind
import com.solnerio.client.model.PrintJob
import com.solnerio.client.model.RawFormat
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.roundToInt

class RawPrintPayload(private val resolver: ContentResolver) {
    fun prepare(format: RawFormat, job: PrintJob): ByteArray = when (format) {
        RawFormat.RAW_PDF -> {
            if (job.kind != FileKind.Pdf) throw IOException("PDF passthrough requires a PDF file.")
            open(job).use(::bounded)
        }
        // RAW_BYTES accepts any file kind. RAW_IMAGE only shrinks to fit 1600x2000, while
        // ESC_POS_384 scales to the 384-dot width even when the image is smaller.
        RawFormat.RAW_BYTES -> open(job).use(::bounded)
        RawFormat.RAW_IMAGE -> image(job, maxWidth = 1_600, maxHeight = 2_000, enlargeToPrinter = false) { bitmap ->
            ByteArrayOutputStream().use {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)) throw IOException("Could not encode the image as JPEG.")
                it.toByteArray()
            }
        }
        RawFormat.ESC_POS_384 -> image(job, maxWidth = 384, maxHeight = 4_096, enlargeToPrinter = true, encode = ::escPos)
    }

    private fun image(
        job: PrintJob,
        maxWidth: Int,
        maxHeight: Int,
        enlargeToPrinter: Boolean,
        encode: (Bitmap) -> ByteArray,
    ): ByteArray {
        if (job.kind != FileKind.Image) throw IOException("The selected printer format requires an image.")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass only fills outWidth and outHeight; no pixels are decoded.
        open(job).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Android could not read the image.")

        // The smaller ratio keeps the aspect ratio. For example, an 800x600 image gives 0.48 for
        // ESC/POS, so the output is 384x288. For RAW_IMAGE the ratio is 2.0, capped at 1.0, so the
        // image stays 800x600. coerceIn stops rounding from producing zero or oversized sides.
        val fit = minOf(maxWidth / bounds.outWidth.toDouble(), maxHeight / bounds.outHeight.toDouble())
        val scale = if (enlargeToPrinter) fit else minOf(1.0, fit)
        val targetWidth = (bounds.outWidth * scale).roundToInt().coerceIn(1, maxWidth)
        val targetHeight = (bounds.outHeight * scale).roundToInt().coerceIn(1, maxHeight)
        var sampleSize = 1
        // The sample size doubles until the sampled image is at most 6,000,000 pixels and no side
        // exceeds 8192. An 8000x6000 image ends at 4, which gives 2000x1500. The toLong avoids Int
        // overflow in the product.
        while (bounds.outWidth.toLong() / sampleSize * (bounds.outHeight / sampleSize) > 6_000_000L ||
            maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 8_192
        ) sampleSize *= 2
        val source = open(job).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: throw IOException("Android could not decode the image.")
        try {
            val target = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            try {
                Canvas(target).apply {
                    // Painting white first makes transparent areas white, both in the JPEG, which
                    // has no alpha, and in the thresholded raster.
                    drawColor(Color.WHITE)
                    drawBitmap(source, null, Rect(0, 0, targetWidth, targetHeight), Paint(Paint.FILTER_BITMAP_FLAG))
                }
                return encode(target)
            } finally {
                target.recycle()
            }
        } finally {
            source.recycle()
        }
    }

    private fun escPos(bitmap: Bitmap): ByteArray {
        // The line width is rounded up to whole bytes, so 384 dots give 48 bytes. Padding bits
        // stay 0, which prints as white.
        val bytesPerLine = (bitmap.width + 7) / 8
        val row = IntArray(bitmap.width)
        val raster = ByteArray(bytesPerLine)
        return ByteArrayOutputStream().use { output ->
            output.write(byteArrayOf(0x1B, '@'.code.toByte()))
            var y = 0
            while (y < bitmap.height) {
                // The header stores the width in bytes and the line count as low bytes with high
                // bytes of 0. Blocks therefore stay at 128 lines, and the width must stay under
                // 256 bytes.
                val lines = minOf(128, bitmap.height - y)
                // GS v 0 raster block header
                output.write(byteArrayOf(
                    0x1D, 'v'.code.toByte(), '0'.code.toByte(), 0,
                    bytesPerLine.toByte(), 0,
                    lines.toByte(), 0,
                ))
                for (line in y until y + lines) {
                    bitmap.getPixels(row, 0, bitmap.width, 0, line, bitmap.width, 1)
                    raster.fill(0)
                    row.forEachIndexed { x, color ->
                        val luminance = Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114
                        // The most significant bit is the leftmost pixel. For example, x=10 sets
                        // 0x20 in byte 1.
                        if (luminance < 128_000) raster[x / 8] = (raster[x / 8].toInt() or (0x80 ushr (x % 8))).toByte()
                    }
                    output.write(raster)
                }
                y += lines
            }
            output.write(byteArrayOf(0x0A, 0x0A, 0x0A))
            output.toByteArray()
        }
    }

    private fun open(job: PrintJob): InputStream =
        resolver.openInputStream(job.uri) ?: throw IOException("Could not open the selected file.")

    private fun bounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            total += read
            // The total is checked before the chunk is written. Exactly 20 MiB (20,971,520 bytes)
            // passes, and one byte more throws.
            if (total > 20 * 1024 * 1024) {
                throw IOException("Files must be 20 MiB or smaller.")
            }
            output.write(buffer, 0, read)
        }
        if (output.size() == 0) throw IOException("The selected file is empty.")
        return output.toByteArray()
    }
}
