package com.solnerio.client.model

import android.net.Uri

/** A single file to send, with its copies and delivery status. */
data class PrintJob(
    val id: Long,
    val uri: Uri,
    val name: String,
    val kind: FileKind,
    val copies: String = "1",
    val status: JobStatus = JobStatus.Queued,
    val error: String? = null,
    val groupReceipt: Boolean = false,
    val deliveredTo: List<PrinterTarget> = emptyList(),
) {
    /**
     * Copies stay as typed text; "3" gives 3, while "0", "40000" or "abc" give null.
     */
    val copyCount: Int?
        get() = copies.toIntOrNull()?.takeIf { it in 1..32767 }
}
