/*
 * Carries one dispatch outcome: the sent count, a user message and the delivered targets.
 */
package com.solnerio.client.printservice

import com.solnerio.client.model.PrinterTarget

data class DispatchResult(
    val sent: Int,
    val message: String,
    val delivered: List<PrinterTarget> = emptyList()
)
