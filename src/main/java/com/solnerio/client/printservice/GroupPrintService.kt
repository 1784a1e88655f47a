/*
 * Runs an Android print service that exposes one group printer and forwards each queued job to the
 * printers in the stored selection. onPrintJobQueued registers a Work, arms a 60-second deadline
 * and launches an IO coroutine that spools the document to a temporary file and dispatches it
 * under a mutex. The first of worker end, deadline or cancel goes through finish, and transition
 * then completes or fails the Android job and records the message, retrying on the main handler.
 * While connected, a five-second loop clears or fails queued jobs that no Work handles. The maps
 * and sets are read and written only on the main thread; the worker switches to
 * Dispatchers.Main.immediate before touching them.
 */
package com.solnerio.client.printservice

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.print.PrintJobId
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import android.util.Log
import com.solnerio.client.R
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GroupPrintService : PrintService() {
    /**
     * SupervisorJob keeps one job's failed coroutine from cancelling the others; onDestroy cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val selectionStore by lazy { GroupPrinterStore(applicationContext) }
    private val dispatcher by lazy { GroupPrintDispatcher(applicationContext) }
    private val dispatchLock = Mutex()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Jobs with a live Work; identity checks against this map decide whether late callbacks still
     * apply.
     */
    private val running = mutableMapOf<PrintJobId, Work>()
    /**
     * Ids whose transition waits for a retry; reconcileQueue skips them, and removing an id stops
     * its retry.
     */
    private val finishing = mutableSetOf<PrintJobId>()
    /**
     * Elapsed-realtime millis at which reconcileQueue first saw an unhandled queued job.
     */
    private val undeliveredSince = mutableMapOf<PrintJobId, Long>()
    /**
     * Wall-clock time of the last install or update; jobs created earlier are cleared without
     * being sent.
     */
    private val installedAt by lazy { packageManager.getPackageInfo(packageName, 0).lastUpdateTime }
    private val checkQueue = object : Runnable {
        override fun run() {
            // Errors are logged, not thrown, so the next check is still posted.
            try { reconcileQueue() } catch (error: Throwable) { Log.e(TAG, "Could not reconcile the Android print queue", error) }
            main.postDelayed(this, QUEUE_CHECK_MS)
        }
    }

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession =
        GroupDiscoverySession(generatePrinterId("localprint_selected_group"), getString(R.string.group_printer_name))

    override fun onConnected() {
        super.onConnected()
        // Removing first keeps a reconnect from starting a second loop.
        main.removeCallbacks(checkQueue)
        checkQueue.run()
    }

    override fun onDisconnected() {
        main.removeCallbacks(checkQueue)
        undeliveredSince.clear()
        super.onDisconnected()
    }

    private fun reconcileQueue() {
        val now = SystemClock.elapsedRealtime()
        val canonical = activePrintJobs.filter { it.id !in running && it.id !in finishing }
        // Drops timers of jobs that have left the queue or become handled.
        undeliveredSince.keys.retainAll(canonical.map { it.id }.toSet())
        canonical.forEach { printJob ->
            val id = printJob.id
            when {
                printJob.isQueued -> {
                    // Queued jobs that were never delivered get a grace period before being cleared.
                    val first = undeliveredSince.getOrPut(id) { now }
                    // Example: a job first seen at 100000 ms is cleared at the check where now
                    // reaches 115000 ms; a job created before installedAt is cleared at once.
                    if (printJob.info.creationTime < installedAt || now - first >= QUEUE_GRACE_MS) {
                        Log.w(TAG, "$id clearing an undelivered queued job without sending it")
                        onRequestCancelPrintJob(printJob)
                    }
                }
                // A started or blocked job with no Work was left by an earlier run, so it is
                // failed with the interrupted message.
                printJob.isStarted || printJob.isBlocked ->
                    transition(printJob, DispatchResult(0, INTERRUPTED))
            }
        }
    }

    override fun onPrintJobQueued(printJob: PrintJob) {
        val id = printJob.id
        Log.d(TAG, "$id onPrintJobQueued")
        if (id in running || id in finishing) return
        val work = Work(printJob)
        // Registered before any early return, so finish and the cancel path can find and stop it.
        running[id] = work
        val deadline = Runnable {
            val message = "Print job timed out after ${JOB_TIMEOUT_MS / 1000} seconds. Check your printers before retrying."
            Log.e(TAG, "$id $message")
            finish(id, work, DispatchResult(work.sent, "Dispatched to ${work.sent} of ${work.targetCount} printers. $message"))
        }
        work.deadline = deadline
        // The deadline counts from here, including any wait for dispatchLock behind another job.
        main.postDelayed(deadline, JOB_TIMEOUT_MS)
        try {
            undeliveredSince.remove(id)
            if (printJob.isQueued && printJob.info.creationTime < installedAt) {
                Log.w(TAG, "$id cancelling a job from before the app update")
                onRequestCancelPrintJob(printJob)
                return
            }
            // A job that has already started is not sent again; it is failed as interrupted.
            if (printJob.isStarted) {
                finish(id, work, DispatchResult(0, INTERRUPTED))
                return
            }
            if (!printJob.isQueued) {
                finish(id, work, DispatchResult(0, "Print job is no longer queued."))
                return
            }
            val started = printJob.start()
            Log.d(TAG, "$id start() returned $started")
            if (!started) throw IOException("Android could not start the print job.")
            printJob.setStatus("Reading the Android print document")
            val copies = printJob.info.copies
            if (copies !in 1..32767) throw IOException("Choose between 1 and 32,767 copies.")
            val descriptor = printJob.document.data ?: throw IOException("Android could not open the print document.")
            val worker = scope.launch {
                var result = DispatchResult(0, "Print job was interrupted.")
                try {
                    // use closes the descriptor once spooling and dispatch end.
                    result = descriptor.use {
                        val selection = selectionStore.load()
                        val targets = dispatcher.targets(selection)
                        Log.d(TAG, "$id selected ${targets.size} target(s), $copies copies")
                        // Set on the main thread, where the deadline reads it for its message.
                        withContext(Dispatchers.Main.immediate) { work.targetCount = targets.size }
                        if (targets.isEmpty()) throw IOException("Select at least one target in LAN Print's System printing section.")
                        val spool = File.createTempFile("group-job-", ".pdf", cacheDir)
                        try {
                            val bytes = dispatcher.spool(it, spool)
                            Log.d(TAG, "$id read $bytes document bytes")
                            withContext(Dispatchers.Main.immediate) {
                                // Skips the status update if the job was cancelled or timed out
                                // meanwhile.
                                if (running[id] === work) printJob.setStatus("Sending to ${targets.size} selected printer(s)")
                            }
                            // Only one group dispatch runs at a time.
                            dispatchLock.withLock {
                                // For example, 2 attempted of 4 targets sets progress to 0.5, and
                                // sent is kept for the timeout message.
                                dispatcher.dispatch(id.toString(), spool, copies, targets) { attempted, sent ->
                                    withContext(Dispatchers.Main.immediate) {
                                        if (running[id] === work) {
                                            work.sent = sent
                                            runCatching { if (printJob.isStarted) printJob.setProgress(attempted.toFloat() / targets.size) }
                                                .onFailure { Log.e(TAG, "$id setProgress failed", it) }
                                        }
                                    }
                                }
                            }
                        } finally {
                            spool.delete()
                        }
                    }
                } catch (error: Exception) {
                    // Rethrown so that cancellation is not reported as a dispatch error; finish
                    // still runs below.
                    if (error is CancellationException) throw error
                    Log.e(TAG, "$id print job failed", error)
                    // Any other error reports zero sent, so transition fails the job with the
                    // error text.
                    result = DispatchResult(0, error.message ?: "Could not dispatch the print job.")
                } finally {
                    // NonCancellable lets finish run even after cancellation; it does nothing if
                    // cancel or the deadline already removed this Work.
                    withContext(NonCancellable + Dispatchers.Main.immediate) { finish(id, work, result) }
                }
            }
            // Closes the descriptor even if the coroutine was cancelled before its body ran;
            // runCatching absorbs a second close.
            worker.invokeOnCompletion { runCatching { descriptor.close() } }
            // The worker reaches finish only through the main thread, which is still inside this
            // callback, so stop() sees this assignment.
            work.worker = worker
        } catch (error: Exception) {
            Log.e(TAG, "$id could not start dispatch", error)
            finish(id, work, DispatchResult(0, error.message ?: "Could not start the print job."))
        }
    }

    override fun onRequestCancelPrintJob(printJob: PrintJob) {
        val id = printJob.id
        // Clearing finishing cancels any pending transition retry for this job.
        undeliveredSince.remove(id)
        finishing.remove(id)
        // stop() removes the deadline and cancels the worker, whose later finish call then does
        // nothing.
        running.remove(id)?.stop()
        val cancelled = runCatching {
            // This return exits onRequestCancelPrintJob itself, so an inactive job gets no
            // transition.
            if (!isActive(printJob)) return
            val cancelled = printJob.cancel()
            Log.d(TAG, "$id cancel() returned $cancelled")
            cancelled
        }.onFailure { Log.e(TAG, "$id cancel() failed", it) }.getOrDefault(false)
        // If cancel() returns false or throws, the job is failed instead.
        if (!cancelled) transition(printJob, DispatchResult(0, "Android could not cancel the print job."))
    }

    override fun onDestroy() {
        // Iterates a copy because finish removes entries; jobs with targets already sent are
        // marked complete if Android allows.
        running.toMap().forEach { (id, work) ->
            finish(id, work, DispatchResult(work.sent, INTERRUPTED))
        }
        // After the finish calls above, the workers' finally blocks find no Work and do nothing.
        scope.cancel()
        main.removeCallbacksAndMessages(null)
        finishing.clear()
        super.onDestroy()
    }

    private fun finish(id: PrintJobId, work: Work, result: DispatchResult) {
        // The identity check makes finish act once per Work: the first of worker end, deadline or
        // cancel wins.
        if (running[id] !== work) return
        running.remove(id)
        work.stop()
        transition(work.printJob, result)
    }

    // Moves the Android job to completed or failed, retrying a few times if Android refuses.
    private fun transition(printJob: PrintJob, result: DispatchResult, attempt: Int = 0) {
        val id = printJob.id
        val settled = runCatching {
            // A job that is already finished counts as settled, and no message is recorded.
            if (!isActive(printJob)) return@runCatching true
            // complete() is tried only if at least one target was sent and the job is started.
            val completed = result.sent > 0 && printJob.isStarted && runCatching { printJob.complete() }
                .onFailure { Log.e(TAG, "$id complete() failed", it) }
                .getOrDefault(false).also { Log.d(TAG, "$id complete() returned $it (${result.sent} target(s) sent)") }
            val message = if (!completed && result.sent > 0) "${result.message} Android could not mark the job complete." else result.message
            // A completed job also takes the else branch, so both outcomes record the message;
            // fail() returning false leaves the job unsettled.
            val failed = if (!completed && isActive(printJob)) printJob.fail(message).also { Log.e(TAG, "$id fail() returned $it: $message") } else true
            if (failed) runCatching { selectionStore.recordResult(message) }.onFailure { Log.e(TAG, "$id could not save the dispatch result", it) }
            failed
        }.onFailure { Log.e(TAG, "$id could not transition Android print job", it) }
            .getOrDefault(false)
        // Attempts 0 to 3 give at most four tries, one second apart.
        if (settled || attempt >= 3) {
            finishing.remove(id)
            return
        }
        finishing.add(id)
        main.postDelayed({ if (id in finishing) transition(printJob, result, attempt + 1) }, 1_000)
    }

    private fun isActive(printJob: PrintJob) =
        printJob.isQueued || printJob.isStarted || printJob.isBlocked

    /**
     * Inner, so that stop() can use the service's main handler.
     */
    private inner class Work(val printJob: PrintJob) {
        var sent = 0
        var targetCount = 0
        var deadline: Runnable? = null
        var worker: Job? = null

        fun stop() {
            deadline?.let(main::removeCallbacks)
            worker?.cancel()
        }
    }

    private companion object {
        const val TAG = "LocalPrintGroup"
        const val JOB_TIMEOUT_MS = 60_000L
        const val QUEUE_CHECK_MS = 5_000L
        /**
         * How long an unhandled queued job may wait before reconcileQueue cancels it.
         */
        const val QUEUE_GRACE_MS = 15_000L
        const val INTERRUPTED = "Print service was interrupted. Check your printers before retrying."
    }
}

const val GROUP_PRINT_TAG = "LocalPrintGroup"
