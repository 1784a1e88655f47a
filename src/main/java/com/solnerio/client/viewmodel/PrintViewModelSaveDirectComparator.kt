/*
 * Orders direct LAN printers by name, ignoring case by lowercasing both names before comparing.
 */
package com.solnerio.client.viewmodel

import com.solnerio.client.model.PrinterTarget
import java.util.Comparator

internal class SaveDirectComparator : Comparator<PrinterTarget.DirectLanPrinter> {
    override fun compare(a: PrinterTarget.DirectLanPrinter, b: PrinterTarget.DirectLanPrinter): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
