/*
 * Publishes a single fixed group printer to Android's print dialog when discovery starts, when the
 * system asks to validate it, or when tracking of it begins. Each publish rebuilds the same idle
 * printer with the same capabilities, so repeated calls only refresh it.
 */
package com.solnerio.client.printservice

import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrinterDiscoverySession

class GroupDiscoverySession(
    private val groupId: PrinterId,
    private val label: String
) : PrinterDiscoverySession() {
    override fun onStartPrinterDiscovery(priorityList: MutableList<PrinterId>) = publish()

    override fun onValidatePrinters(printerIds: MutableList<PrinterId>) {
        // Validation and tracking requests for any other printer id are ignored, so only the group
        // id is ever added.
        if (groupId in printerIds) publish()
    }

    override fun onStartPrinterStateTracking(printerId: PrinterId) {
        if (printerId == groupId) publish()
    }

    override fun onStopPrinterStateTracking(printerId: PrinterId) = Unit
    override fun onStopPrinterDiscovery() = Unit
    override fun onDestroy() = Unit

    /**
     * A4 is the default media, and the receipt sizes follow the mils rule below: 58 mm ÷ 25.4 ×
     * 1000 ≈ 2283, 80 mm ≈ 3150 and 200 mm ≈ 7874. Resolution is 203 dpi both ways, margins are
     * zero, and colour is the default of the two modes.
     */
    private fun publish() {
        // Receipt sizes are given in mils (thousandths of an inch).
        val capabilities = PrinterCapabilitiesInfo.Builder(groupId)
            .addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
            .addMediaSize(PrintAttributes.MediaSize.NA_LETTER, false)
            .addMediaSize(PrintAttributes.MediaSize("RECEIPT_58", "58 mm × 200 mm receipt", 2283, 7874), false)
            .addMediaSize(PrintAttributes.MediaSize("RECEIPT_80", "80 mm × 200 mm receipt", 3150, 7874), false)
            .addResolution(PrintAttributes.Resolution("standard", "Standard", 203, 203), true)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME or PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.COLOR_MODE_COLOR)
            .build()

        addPrinters(
            listOf(
                PrinterInfo.Builder(groupId, label, PrinterInfo.STATUS_IDLE)
                    .setCapabilities(capabilities)
                    .build()
            )
        )
    }
}
