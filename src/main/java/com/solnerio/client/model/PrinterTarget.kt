/*
 * Models the two kinds of print destination: a printer reached through a PC agent's API, and a LAN
 * printer sent raw data directly. printerTargets turns one PrintServer's printer list into agent
 * targets.
 */
package com.solnerio.client.model

sealed interface PrinterTarget {
    data class PcAgentPrinter(
        val pcIp: String,
        val apiPort: Int,
        val pcName: String,
        val printerName: String,
        val isDefault: Boolean,
        val isLocal: Boolean,
        val isNetwork: Boolean,
    ) : PrinterTarget

    /**
     * The port defaults to 9100 and the format to RAW_IMAGE.
     */
    data class DirectLanPrinter(
        val id: String,
        val name: String,
        val ipAddress: String,
        val port: Int = 9100,
        val formatMode: RawFormat = RawFormat.RAW_IMAGE,
    ) : PrinterTarget
}

// Printers without a name are skipped.
fun PrintServer.printerTargets(): List<PrinterTarget.PcAgentPrinter> = printers.mapNotNull { printer ->
    printer.name?.let {
        // Every target built from one server repeats that server's ip, port and name.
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
