/*
 * Holds one immutable snapshot of the print screen: found PC agent servers and direct LAN
 * printers, the current selection, group-print choices, the job queue and progress flags. From
 * these it works out which printer is targeted and whether printing or a group receipt may start.
 * Every derived property reads only constructor values, so each new copy recomputes them.
 */
package com.solnerio.client.viewmodel

import com.solnerio.client.model.JobStatus
import com.solnerio.client.model.PrintJob
import com.solnerio.client.model.PrintServer
import com.solnerio.client.model.PrinterTarget
import com.solnerio.client.model.printerTargets

data class PrintState(
    val servers: List<PrintServer> = emptyList(),
    val selectedIp: String? = null,
    val printer: String? = null,
    /** LAN printers reachable directly, without a PC agent. */
    val directPrinters: List<PrinterTarget.DirectLanPrinter> = emptyList(),
    val selectedDirectId: String? = null,
    /** Whether direct printing is the active mode. */
    val directMode: Boolean = false,
    /** Direct-printer work is in progress. */
    val directBusy: Boolean = true,
    val directFeedback: DirectFeedback? = null,
    val groupPcPrinters: List<PrinterTarget.PcAgentPrinter> = emptyList(),
    val groupDirectIds: Set<String> = emptySet(),
    val groupBusy: Boolean = true,
    val groupError: String? = null,
    val groupResult: String? = null,
    val queue: List<PrintJob> = emptyList(),
    val scanning: Boolean = false,
    val connecting: Boolean = false,
    val readingFiles: Boolean = false,
    val printing: Boolean = false,
    val networkMessage: String? = null,
    val fileMessage: String? = null,
    val incomingReceiptId: Long? = null,
    val batch: BatchProgress? = null,
) {
    /**
     * Null when nothing is selected or the chosen IP is no longer in the server list.
     */
    val server: PrintServer? get() = servers.firstOrNull { it.ip == selectedIp }
    val directPrinter: PrinterTarget.DirectLanPrinter?
        get() = directPrinters.firstOrNull { it.id == selectedDirectId }

    val target: PrinterTarget?
        get() = if (directMode) {
            directPrinter
        } else {
            // Matches by printer name among that server's targets, and the first match wins if
            // names repeat.
            server?.printerTargets()?.firstOrNull { it.printerName == printer }
        }

    /** Group targets: all PC agent printers plus the checked direct LAN printers. */
    val groupTargets: List<PrinterTarget>
        get() = groupPcPrinters + directPrinters.filter { it.id in groupDirectIds }
    val groupCount: Int get() = groupTargets.size

    /**
     * With default values this is true, because directBusy starts as true.
     */
    val busy: Boolean get() = scanning || connecting || readingFiles || printing || directBusy
    /**
     * Group receipts are left out here and are handled by pendingReceipt instead.
     */
    val pendingJobs: List<PrintJob> get() = queue.filter { !it.groupReceipt && it.status != JobStatus.Sent }
    /**
     * Only the newest unsent receipt counts.
     */
    val pendingReceipt: PrintJob?
        get() = queue.lastOrNull { it.groupReceipt && it.status != JobStatus.Sent }
    /**
     * Example: three group targets and a receipt already delivered to one of them leave two. With
     * no pending receipt, the list is empty.
     */
    val remainingReceiptTargets: List<PrinterTarget>
        get() = pendingReceipt?.let { receipt ->
            groupTargets.filter { target ->
                receipt.deliveredTo.none { it.sameDestination(target) }
            }
        } ?: emptyList()
    val canPrintReceipt: Boolean
        get() = !busy && !groupBusy &&
            remainingReceiptTargets.isNotEmpty() && pendingReceipt?.copyCount != null

    /**
     * Every pending job must have a copy count, not just one of them.
     */
    val canPrint: Boolean
        get() = !busy && target != null && pendingJobs.isNotEmpty() &&
            pendingJobs.all { it.copyCount != null }
}
