/*
 * Sends jobs one by one to a single target and marks each job Sending, then Sent or Failed. PDFs
 * for PC-agent printers go through pdfPrinter, other PC-agent jobs through client, and direct LAN
 * jobs through rawClient. A failing job does not stop later jobs.
 */
package com.solnerio.client.viewmodel

import com.solnerio.client.model.FileKind
import com.solnerio.client.model.JobStatus
import com.solnerio.client.model.PrintJob
import com.solnerio.client.model.PrinterTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun PrintViewModel.sendJobs(jobs: List<PrintJob>, target: PrinterTarget) {
    try {
        for (job in jobs) {
            updateJob(job.id, JobStatus.Sending)
            try {
                when (target) {
                    is PrinterTarget.PcAgentPrinter ->
                        if (job.kind == FileKind.Pdf)
                            pdfPrinter.printSelectedPdf(target, job)
                        else
                            client.print(target, job)
                    is PrinterTarget.DirectLanPrinter -> rawClient.print(target, job)
                }
                updateJob(job.id, JobStatus.Sent)
            } catch (e: Exception) {
                // Rethrowing cancellation ends the whole loop rather than recording the job as
                // Failed and continuing.
                if (e is CancellationException) throw e
                // Falls back to a generic message when the exception has none.
                updateJob(job.id, JobStatus.Failed, e.message ?: "Sending failed.")
            }
        }
    } finally {
        // Clear the printing flag whether sending completed or was aborted.
        mutableState.update { it.copy(printing = false) }
    }
}
