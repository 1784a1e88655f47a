// Stand-in for android.graphics.pdf.PdfRenderer, which fails under Robolectric
// (ParcelFileDescriptor.detachFd). Apache PDFBox reads the document, gives the page count and
// the page sizes in points, and renders a page into the given Bitmap.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import kotlin.math.roundToInt
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The renderer loads the file into one PDFBox document, and each page shadow reads that document
 * by index.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Like the real renderer, this one owns the descriptor from here on.
        document = input.use { Loader.loadPDF(FileInputStream(it.fileDescriptor).readBytes()) }
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real),
        ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    @Implementation
    fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    @Implementation
    fun getWidth(): Int = document.getPage(index).mediaBox.width.roundToInt()

    @Implementation
    fun getHeight(): Int = document.getPage(index).mediaBox.height.roundToInt()

    // The callers pass no clip and no transform: the page fills the bitmap.
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // Unlike Android, this ignores destClip, transform and renderMode, and it never checks the
        // bitmap's config.
        val image = PDFRenderer(document).renderImage(index, destination.width / document.getPage(index).mediaBox.width, ImageType.ARGB)
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val page = Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
        Canvas(destination).drawBitmap(page, null, Rect(0, 0, destination.width, destination.height), null)
        page.recycle()
    }

    /**
     * Unlike Android, which throws while another page is open, openPage and page close track
     * nothing.
     */
    @Implementation
    fun close() = Unit
}
