// Stand-in for Android's print spooler, the host that binds a print service: it binds
// GroupPrintService through its IPrintService binder and sets itself as the service's
// IPrintServiceClient. It starts printer discovery and keeps the printers that the service adds,
// queues print jobs, hands over their PDF in writePrintJobData, keeps each job's state, progress
// and status as the service sets them, and asks the service to cancel a job. The service's
// callbacks run when the main looper idles (settle).
package stubs

import android.content.Intent
import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.printservice.PrintService
import com.solnerio.client.printservice.GroupPrintService
import java.io.File
import org.robolectric.Robolectric

class PrintSpoolerStandIn : IPrintServiceClient.Stub() {
    private val controller = Robolectric.buildService(GroupPrintService::class.java).create()
    private val service = IPrintService.Stub.asInterface(controller.get().onBind(Intent(PrintService.SERVICE_INTERFACE)))
    val printers = mutableListOf<PrinterInfo>()
    val jobs = linkedMapOf<PrintJobId, PrintJobInfo>()
    val messages = mutableMapOf<PrintJobId, String?>()
    private val documents = mutableMapOf<PrintJobId, File>()

    init {
        service.setClient(this)
    }

    fun discover() {
        service.createPrinterDiscoverySession()
        service.startPrinterDiscovery(ArrayList())
    }

    /** Queues a job; one not delivered stands for a job that the service never heard of. */
    fun queue(
        document: File,
        copies: Int = 1,
        createdAt: Long = System.currentTimeMillis(),
        state: Int = PrintJobInfo.STATE_QUEUED,
        deliver: Boolean = true,
    ): PrintJobId {
        val info = PrintJobInfo().apply {
            id = PrintJobId()
            label = document.name
            printerId = printers.firstOrNull()?.id
            this.state = state
            this.copies = copies
            creationTime = createdAt
            attributes = PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(PrintAttributes.Resolution("standard", "Standard", 203, 203))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()
            documentInfo = PrintDocumentInfo.Builder(document.name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
        }
        jobs[info.id] = info
        documents[info.id] = document
        if (deliver) service.onPrintJobQueued(PrintJobInfo(info))
        return info.id
    }

    fun cancel(id: PrintJobId) = service.requestCancelPrintJob(PrintJobInfo(jobs.getValue(id)))

    fun state(id: PrintJobId): Int = jobs.getValue(id).state

    override fun getPrintJobInfos(): List<PrintJobInfo> = jobs.values
        .filter { it.state in listOf(PrintJobInfo.STATE_QUEUED, PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_BLOCKED) }
        .map(::PrintJobInfo)

    override fun getPrintJobInfo(id: PrintJobId): PrintJobInfo? = jobs[id]?.let(::PrintJobInfo)

    override fun setPrintJobState(id: PrintJobId, state: Int, error: String?): Boolean {
        val info = jobs[id] ?: return false
        info.state = state
        messages[id] = error
        return true
    }

    override fun setPrintJobTag(id: PrintJobId, tag: String?): Boolean = jobs[id]?.also { it.tag = tag } != null

    // Robolectric's pipe is a file, so the whole document is written before the service reads.
    override fun writePrintJobData(fd: ParcelFileDescriptor, id: PrintJobId) {
        ParcelFileDescriptor.AutoCloseOutputStream(fd).use { it.write(documents.getValue(id).readBytes()) }
    }

    override fun setProgress(id: PrintJobId, progress: Float) {
        jobs[id]?.progress = progress
    }

    override fun setStatus(id: PrintJobId, status: CharSequence?) {
        jobs[id]?.setStatus(status)
    }

    override fun setStatusRes(id: PrintJobId, status: Int, appPackageName: CharSequence?) {
        jobs[id]?.setStatus(status, appPackageName)
    }

    override fun onPrintersAdded(printers: ParceledListSlice<*>) {
        printers.list.filterIsInstance<PrinterInfo>().forEach { printer ->
            this.printers.removeAll { it.id == printer.id }
            this.printers += printer
        }
    }

    override fun onPrintersRemoved(printerIds: ParceledListSlice<*>) {
        printers.removeAll { it.id in printerIds.list }
    }

    /**
     * Custom printer icons are dropped in this stub, whereas Android's print spooler keeps them
     * for showing the printer.
     */
    override fun onCustomPrinterIconLoaded(printerId: PrinterId?, icon: Icon?) = Unit
}
