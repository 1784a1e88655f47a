@file:JvmName("PrinterTargetKt")

package com.solnerio.client.model

// Printers without a name are skipped.
fun PrintServer.printerTargets(): List<PrinterTarget.PcAgentPrinter> = printers.mapNotNull { printer ->
    printer.name?.let {
        // Every printer on one server shares that server's ip, port and name.
        PrinterTarget.PcAgentPrinter(
            pcIp = ip,
            apiPort = port,
            pcName = name,
            printerName = it,
            isDefault = printer.isDefault,
            isLocal = printer.isLocal,
            isNetwork = printer.isNetwork,
        )
    }
}
