package com.solnerio.client.model

/** A PC running the print agent, with its printers. */
data class PrintServer(
    val name: String,
    val ip: String,
    val port: Int,
    val printers: List<Printer>,
)
