/*
 * Holds the chosen PC agent printers and direct target ids; both default to empty.
 */
package com.solnerio.client.printservice

import com.solnerio.client.model.PrinterTarget

data class GroupSelection(
    val pcPrinters: List<PrinterTarget.PcAgentPrinter> = emptyList(),
    val directIds: Set<String> = emptySet()
)
