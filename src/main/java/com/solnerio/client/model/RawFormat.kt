/*
 * Encodings a direct LAN printer can receive, each with a display label and help text.
 */
package com.solnerio.client.model

/**
 * DirectPrinterStore saves constant names, so renaming one makes loading saved printers throw.
 */
enum class RawFormat(val label: String, val help: String) {
    RAW_IMAGE(
        "JPEG image",
        "For printers that accept JPEG directly on their RAW port.",
    ),
    ESC_POS_384(
        "ESC/POS image · 384 dots",
        "For ESC/POS receipt printers that support GS v 0 raster and 384-dot paper width.",
    ),
    RAW_PDF(
        "PDF passthrough",
        "For printers with native PDF support on their RAW port.",
    ),
    RAW_BYTES(
        "File bytes as-is",
        "Use only with files already encoded for your printer.",
    ),
}
