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
     * Defaults are port 9100 and JPEG image format. DirectPrinterStore always saves both fields
     * explicitly.
     */
    data class DirectLanPrinter(
        val id: String,
        val name: String,
        val ipAddress: String,
        val port: Int = 9100,
        val formatMode: RawFormat = RawFormat.RAW_IMAGE,
    ) : PrinterTarget
}
