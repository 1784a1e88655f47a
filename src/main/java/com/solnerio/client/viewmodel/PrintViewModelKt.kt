package com.solnerio.client.viewmodel

import com.solnerio.client.model.PrinterTarget
import com.solnerio.client.printservice.samePrinter

/**
 * Targets of different kinds never match; direct LAN printers match by id alone.
 */
internal fun PrinterTarget.sameDestination(other: PrinterTarget): Boolean = when (this) {
    is PrinterTarget.PcAgentPrinter -> other is PrinterTarget.PcAgentPrinter && samePrinter(other)
    is PrinterTarget.DirectLanPrinter ->
        other is PrinterTarget.DirectLanPrinter && id == other.id
}
