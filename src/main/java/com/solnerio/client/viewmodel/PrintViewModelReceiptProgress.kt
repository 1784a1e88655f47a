/*
 * Stores batch progress in the view model state, derived from target count and send counts.
 */
package com.solnerio.client.viewmodel

import com.solnerio.client.model.PrinterTarget
import kotlinx.coroutines.flow.update

internal fun PrintViewModel.updateReceiptProgress(
    targets: List<PrinterTarget>,
    attempted: Int,
    sent: Int,
) {
    mutableState.update {
        // Passes targets.size, sent, and attempted minus sent; for example, 5 targets, 4 attempted
        // and 3 sent give (5, 3, 1).
        it.copy(batch = BatchProgress(targets.size, sent, attempted - sent))
    }
}
