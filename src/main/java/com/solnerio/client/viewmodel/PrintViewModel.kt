/*
 * Holds the whole print screen state in one MutableStateFlow of PrintState, exposes it read-only
 * as state, and changes it only by copying new values through update. Public actions connect to PC
 * agents and pick a printer, manage saved direct LAN printers and the system print group, build a
 * queue of picked files and shared PDF receipts, and start print runs. The busy, scanning,
 * connecting, printing and per-feature busy flags gate these actions, and most of them return
 * early while the state reports busy. Startup loads the group selection and the saved direct
 * printers, then starts a network scan. Shared receipts are copied into the cache directory and
 * tracked by job id until they are removed, cleared or the view model is cleared.
 */
package com.solnerio.client.viewmodel

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solnerio.client.model.FileKind
import com.solnerio.client.model.JobStatus
import com.solnerio.client.model.PrintJob
import com.solnerio.client.model.PrintServer
import com.solnerio.client.model.PrinterTarget
import com.solnerio.client.model.RawFormat
import com.solnerio.client.network.AgentClient
import com.solnerio.client.network.DirectPrinterStore
import com.solnerio.client.network.RawSocketPrinterClient
import com.solnerio.client.network.parseIpv4
import com.solnerio.client.printservice.GroupPrintDispatcher
import com.solnerio.client.printservice.GroupPrinterStore
import com.solnerio.client.printservice.GroupSelection
import com.solnerio.client.printservice.samePrinter
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class PrintViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * scan and connect reach PC agents through this client, and testDirect uses rawClient for a
     * bare TCP check.
     */
    internal val client = AgentClient(application)
    internal val rawClient = RawSocketPrinterClient(application)
    private val directStore = DirectPrinterStore(application)
    private val groupStore = GroupPrinterStore(application)
    /**
     * Lazy, so the dispatcher is only created on first access, the first time a shared receipt is
     * printed.
     */
    internal val pdfPrinter by lazy { GroupPrintDispatcher(application) }
    private val resolver = application.contentResolver
    private val receiptCache = application.cacheDir
    /**
     * Maps a receipt job id to its cached copy. addSharedReceipt adds entries, and remove, clear
     * and onCleared delete the files and drop the entries.
     */
    private val receiptFiles = mutableMapOf<Long, File>()
    internal val mutableState = MutableStateFlow(PrintState())
    val state: StateFlow<PrintState> = mutableState.asStateFlow()

    /**
     * Pre-incremented when a job is built, so the first job gets id 1 and ids stay distinct within
     * this instance.
     */
    private var nextId = 0L

    init {
        // Loads the saved group selection. The finally always clears groupBusy, so editGroup is
        // unblocked even when loading fails.
        viewModelScope.launch {
            try {
                val selection = groupStore.load()
                mutableState.update {
                    it.copy(
                        groupPcPrinters = selection.pcPrinters,
                        groupDirectIds = selection.directIds,
                    )
                }
            } catch (caught: Exception) {
                // Cancellation is rethrown so that shutting down viewModelScope is not shown as a
                // load error. The same pattern recurs in every catch below.
                if (caught is CancellationException) throw caught
                mutableState.update { it.copy(groupError = "Could not load the system print group.") }
            } finally {
                mutableState.update { it.copy(groupBusy = false) }
            }
        }
        // Selects the first saved printer. directOperation catches ordinary failures, so the
        // completion exception is null even when loading failed, and only cancellation skips the
        // first scan.
        directOperation {
            val saved = directStore.load()
            mutableState.update {
                it.copy(directPrinters = saved, selectedDirectId = saved.firstOrNull()?.id)
            }
        }.invokeOnCompletion { exception -> if (exception == null) scan() }
    }

    /**
     * Fetches the last group print result with no busy flag and no error handling. A throw from
     * lastResult ends this coroutine without any state change.
     */
    fun refreshGroupResult() {
        viewModelScope.launch {
            val result = groupStore.lastResult()
            mutableState.update { it.copy(groupResult = result) }
        }
    }

    /**
     * Any entry that samePrinter matches is removed first, so selecting the same printer twice
     * does not add it twice, and deselecting drops every match.
     */
    fun selectGroupPc(printer: PrinterTarget.PcAgentPrinter, selected: Boolean) {
        editGroup { selection ->
            val withoutPrinter = selection.pcPrinters.filterNot { printer.samePrinter(it) }
            selection.copy(pcPrinters = if (selected) withoutPrinter + printer else withoutPrinter)
        }
    }

    fun selectGroupDirect(id: String, selected: Boolean) {
        editGroup { selection ->
            selection.copy(
                directIds = if (selected) selection.directIds + id else selection.directIds - id,
            )
        }
    }

    /**
     * Builds the new selection from the current state, and does nothing while the group, the
     * direct printers or a print run is busy. groupBusy is set before the save is launched, so a
     * second edit is dropped until this save finishes. The state only takes the new selection
     * after the save succeeds. On failure the old selection stays and groupError holds the
     * message.
     */
    private fun editGroup(change: (GroupSelection) -> GroupSelection) {
        val current = mutableState.value
        if (current.groupBusy || current.directBusy || current.printing) return
        val updated = change(
            GroupSelection(
                pcPrinters = current.groupPcPrinters,
                directIds = current.groupDirectIds,
            ),
        )
        mutableState.update { it.copy(groupBusy = true, groupError = null) }
        viewModelScope.launch {
            try {
                groupStore.save(updated)
                mutableState.update {
                    it.copy(
                        groupPcPrinters = updated.pcPrinters,
                        groupDirectIds = updated.directIds,
                    )
                }
            } catch (caught: Exception) {
                if (caught is CancellationException) throw caught
                mutableState.update {
                    it.copy(
                        groupError = caught.message ?: "Could not save the system print group.",
                    )
                }
            } finally {
                mutableState.update { it.copy(groupBusy = false) }
            }
        }
    }

    /**
     * Both selectors go through edit, so they are ignored while the state is busy.
     */
    fun selectMode(direct: Boolean) = edit { it.copy(directMode = direct) }
    fun selectDirect(id: String?) = edit { it.copy(selectedDirectId = id, directFeedback = null) }

    /**
     * Validation failures are reported as error feedback and stop here. A null id gets a new UUID
     * in validateDirect, so it adds a printer, while a known id replaces that entry.
     */
    fun saveDirect(id: String?, name: String, ip: String, port: String, format: RawFormat) {
        if (mutableState.value.busy) return
        val target = validateDirect(id, name, ip, port, format) ?: return
        directOperation {
            // The list is read when the coroutine runs, not at call time. The old entry with the
            // same id is dropped before the new one is appended and the list is sorted.
            val updated = (mutableState.value.directPrinters.filterNot { it.id == target.id } + target)
                .sortedWith(SaveDirectComparator())
            directStore.save(updated)
            mutableState.update {
                it.copy(
                    directPrinters = updated,
                    selectedDirectId = target.id,
                    directFeedback = DirectFeedback("Printer saved.", false),
                )
            }
        }
    }

    /**
     * The fixed name and RAW_IMAGE format only let the input pass validation. Only the address and
     * port matter for the connection test.
     */
    fun testDirect(ip: String, port: String) {
        if (mutableState.value.busy) return
        val target = validateDirect(
            id = null,
            name = "Test printer",
            ip = ip,
            port = port,
            format = RawFormat.RAW_IMAGE,
        ) ?: return
        directOperation {
            rawClient.testConnection(target)
            mutableState.update {
                it.copy(
                    directFeedback = DirectFeedback("TCP connection opened. No print data was sent.", false),
                )
            }
        }
    }

    /**
     * After removal the selection moves to the first remaining printer, or to null when none are
     * left.
     */
    fun removeDirect(id: String) {
        if (mutableState.value.busy) return
        directOperation {
            val updated = mutableState.value.directPrinters.filterNot { it.id == id }
            directStore.save(updated)
            mutableState.update {
                it.copy(
                    directPrinters = updated,
                    selectedDirectId = updated.firstOrNull()?.id,
                    directFeedback = DirectFeedback("Saved printer removed.", false),
                )
            }
        }
    }

    /**
     * Sets directBusy and clears old feedback synchronously, before the coroutine starts. Any
     * ordinary exception from block becomes error feedback, and directBusy is cleared in finally.
     * The Job is returned so init can chain the first scan after loading.
     */
    private fun directOperation(block: suspend () -> Unit): Job {
        mutableState.update {
            it.copy(directBusy = true, directFeedback = null)
        }
        return viewModelScope.launch {
            try {
                block()
            } catch (caught: Exception) {
                if (caught is CancellationException) throw caught
                reportDirectError(caught.message ?: "The direct-printer action failed.")
            } finally {
                mutableState.update { it.copy(directBusy = false) }
            }
        }
    }

    private fun validateDirect(
        id: String?,
        name: String,
        ip: String,
        port: String,
        format: RawFormat,
    ): PrinterTarget.DirectLanPrinter? {
        // The parsed address's hostAddress is stored instead of the raw text. Ports outside
        // 1..65535, such as "0" or "70000", and non-numeric text become null.
        val ipAddress = parseIpv4(ip)?.hostAddress
        val tcpPort = port.toIntOrNull()?.takeIf { it in 1..65_535 }
        // Checks run in order and only the first problem is reported. A blank name hides a bad
        // address, for example.
        val validationError = when {
            name.isBlank() -> "Enter a printer name."
            ipAddress == null -> "Enter a valid printer IPv4 address."
            tcpPort == null -> "Enter a TCP port from 1 to 65,535."
            else -> null
        }
        if (validationError != null) {
            reportDirectError(validationError)
            return null
        }
        // The when above has already returned on a null address or port, so requireNotNull here
        // only narrows the types.
        return PrinterTarget.DirectLanPrinter(
            id = id ?: UUID.randomUUID().toString(),
            name = name.trim(),
            ipAddress = requireNotNull(ipAddress),
            port = requireNotNull(tcpPort),
            formatMode = format,
        )
    }

    private fun reportDirectError(message: String) =
        mutableState.update {
            it.copy(directFeedback = DirectFeedback(message, true))
        }

    /**
     * Sets scanning and clears the old network message before the discovery coroutine runs. The
     * finally resets scanning whatever the outcome.
     */
    fun scan() {
        if (mutableState.value.busy) return
        mutableState.update { it.copy(scanning = true, networkMessage = null) }
        viewModelScope.launch {
            try {
                val servers = client.discover()
                mutableState.update { current ->
                    val preferred = servers.firstOrNull {
                        // Keeps the previously chosen PC if it replies again with the same IP or,
                        // ignoring case, the same name. For example, a PC that changed its IP
                        // stays selected by name. Otherwise the first discovered server is
                        // selected.
                        it.ip == current.server?.ip ||
                            it.name.equals(current.server?.name, ignoreCase = true)
                    } ?: servers.firstOrNull()
                    select(
                        current.copy(
                            servers = servers,
                            networkMessage = if (servers.isEmpty()) {
                                "No PCs replied. Try entering the PC IP address."
                            } else {
                                null
                            },
                        ),
                        preferred,
                    )
                }
            } catch (caught: Exception) {
                if (caught is CancellationException) throw caught
                mutableState.update { it.copy(networkMessage = caught.message ?: "Scan failed.") }
            } finally {
                mutableState.update { it.copy(scanning = false) }
            }
        }
    }

    /**
     * Any listed server with the same IP or the same name, ignoring case, is replaced by the newly
     * connected one. The list is then sorted by name and the new server is selected.
     */
    fun connect(ip: String) {
        if (mutableState.value.busy) return
        mutableState.update { it.copy(connecting = true, networkMessage = null) }
        viewModelScope.launch {
            try {
                val server = client.connect(ip)
                mutableState.update { current ->
                    val servers = (
                        current.servers.filterNot {
                            it.ip == server.ip ||
                                it.name.equals(server.name, ignoreCase = true)
                        } + server
                        ).sortedBy { it.name }
                    select(current.copy(servers = servers), server)
                }
            } catch (caught: Exception) {
                if (caught is CancellationException) throw caught
                mutableState.update {
                    it.copy(networkMessage = caught.message ?: "Connection failed.")
                }
            } finally {
                mutableState.update { it.copy(connecting = false) }
            }
        }
    }

    fun selectPc(server: PrintServer) = edit { select(it, server) }
    fun selectPrinter(name: String) = edit { it.copy(printer = name) }

    /**
     * Unlike the other actions, this one has no busy check at the start. It waits for a print run
     * to finish only after the copy is staged.
     */
    fun addSharedReceipt(uri: Uri) {
        viewModelScope.launch {
            var stagedFile: File? = null
            try {
                // Name lookup, type check, copying and the header check all run on the IO
                // dispatcher. Any failure throws, and its message becomes fileMessage.
                val (importedFile, importedName) = withContext(Dispatchers.IO) {
                    val importedName = resolver.displayName(uri) ?: uri.lastPathSegment
                        ?: ""
                    if (!resolver.isPdf(uri, importedName)) {
                        throw IllegalArgumentException("The shared item is not a PDF receipt.")
                    }
                    val staged = File(
                        receiptCache,
                        "shared-receipt-${UUID.randomUUID()}.tmp",
                    )
                    // Recorded before copying starts, so the finally deletes a partial copy if the
                    // read or the checks fail.
                    stagedFile = staged
                    resolver.openInputStream(uri).use { input ->
                        requireNotNull(input) { "The shared receipt could not be opened." }
                        staged.outputStream().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                if (read == -1) break
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    val header = ByteArray(5)
                    // A file shorter than five bytes gives a short read and is rejected by the
                    // size test. Otherwise the first five bytes must equal the fixed signature.
                    val headerRead = staged.inputStream().use { it.read(header) }
                    if (headerRead !=
                        5 ||
                        !header.contentEquals(byteArrayOf(37, 80, 68, 70, 45))
                    ) {
                        throw IllegalArgumentException(
                            "The shared item is not a valid PDF receipt.",
                        )
                    }
                    staged to importedName
                }
                // Wait until no print run is active before queueing the receipt.
                state.first { !it.printing }
                val job = PrintJob(
                    id = ++nextId,
                    uri = Uri.fromFile(importedFile),
                    name = importedName,
                    kind = FileKind.Pdf,
                    groupReceipt = true,
                )
                receiptFiles[job.id] = importedFile
                // Ownership of the file passes to receiptFiles here, so clearing stagedFile keeps
                // the finally from deleting the queued copy.
                stagedFile = null
                // Marks the new job as the incoming receipt and drops the old batch progress.
                mutableState.update { current ->
                    current.copy(
                        queue = current.queue + job,
                        fileMessage = null,
                        incomingReceiptId = job.id,
                        batch = null,
                    )
                }
            } catch (caught: Exception) {
                if (caught is CancellationException) throw caught
                mutableState.update {
                    it.copy(
                        fileMessage = caught.message
                            ?: "Could not import the receipt.",
                    )
                }
            } finally {
                stagedFile?.delete()
            }
        }
    }

    /**
     * Whether raw bytes are accepted depends on the target selected at call time: only a direct
     * LAN printer in RAW_BYTES mode allows them.
     */
    fun addFiles(uris: List<Uri>) {
        if (uris.isEmpty() || mutableState.value.busy) return
        val acceptRawBytes =
            (mutableState.value.target as? PrinterTarget.DirectLanPrinter)?.formatMode ==
                RawFormat.RAW_BYTES
        mutableState.update { it.copy(readingFiles = true, fileMessage = null) }
        viewModelScope.launch {
            val imported = withContext(Dispatchers.IO) {
                // A file whose provider fails, or no longer grants read access, is skipped as
                // unreadable instead of ending the import.
                uris.mapNotNull { uri -> runCatching { describeFile(uri, acceptRawBytes) }.getOrNull() }
            }
            // Files whose URI is already queued are dropped. For example, picking three files
            // where one is already queued and one is unsupported adds one job, and since 1 < 3 the
            // skip message is shown.
            mutableState.update { current ->
                val existing = current.queue.map { it.uri }.toSet()
                val jobs = imported
                    .filter { it.first !in existing }
                    .map { (uri, name, kind) ->
                        PrintJob(id = ++nextId, uri = uri, name = name, kind = kind)
                    }
                current.copy(
                    readingFiles = false,
                    queue = current.queue + jobs,
                    fileMessage = if (jobs.size < uris.distinct().size) {
                        "Some files were skipped (unsupported, unreadable, or already queued)."
                    } else {
                        null
                    },
                    batch = null,
                )
            }
        }
    }

    fun remove(id: Long) {
        if (mutableState.value.busy) return
        // Deletes the cached copy if the job was a shared receipt. For picked files there is no
        // entry and nothing is deleted.
        receiptFiles.remove(id)?.delete()
        edit {
            it.copy(queue = it.queue.filterNot { job -> job.id == id }, batch = null)
        }
    }

    /**
     * Deletes every cached receipt copy before emptying the queue.
     */
    fun clear() {
        if (mutableState.value.busy) return
        clearReceiptFiles()
        edit { it.copy(queue = emptyList(), fileMessage = null, batch = null) }
    }

    /**
     * Cached receipt copies would otherwise stay in the cache directory once this view model is
     * gone.
     */
    override fun onCleared() {
        clearReceiptFiles()
        super.onCleared()
    }

    private fun clearReceiptFiles() {
        receiptFiles.values.forEach(File::delete)
        receiptFiles.clear()
    }

    /**
     * Copies are kept as text, so a field being edited can be empty. For example, "12" is
     * accepted, while "-1" and "123456" are rejected without any change.
     */
    fun setCopies(id: Long, value: String) {
        // Accept only short, purely numeric text; empty text is allowed.
        if (value.length > 5 || value.any { it !in '0'..'9' }) return
        edit { state ->
            state.copy(
                queue = state.queue.map { job ->
                    // Copies stay fixed once the job has been delivered to any printer.
                    if (job.id == id && job.deliveredTo.isEmpty()) {
                        job.copy(copies = value)
                    } else {
                        job
                    }
                },
            )
        }
    }

    /**
     * Sends the pending jobs to the current target. Nothing happens when printing is not allowed
     * or no target is selected.
     */
    fun printAll() {
        val current = mutableState.value
        if (!current.canPrint) return
        val target = current.target ?: return
        printJobs(target, current.pendingJobs)
    }

    /**
     * Marks the receipt as Sending and starts batch progress sized to the remaining targets before
     * the dispatcher runs. The progress callback reports attempted and sent counts as it goes.
     */
    fun printSharedReceipt() {
        val current = mutableState.value
        if (!current.canPrintReceipt) return
        val receipt = current.pendingReceipt ?: return
        val targets = current.remainingReceiptTargets
        mutableState.update {
            it.copy(
                printing = true,
                queue = it.queue.map { job ->
                    if (job.id == receipt.id) {
                        job.copy(status = JobStatus.Sending, error = null)
                    } else {
                        job
                    }
                },
                batch = BatchProgress(total = targets.size),
            )
        }
        viewModelScope.launch {
            try {
                val outcome = pdfPrinter.printSelectedReceipt(receipt, targets) { attempted, sent ->
                    updateReceiptProgress(targets, attempted, sent)
                }
                mutableState.update {
                    it.copy(
                        queue = it.queue.map { job ->
                            if (job.id != receipt.id) return@map job
                            job.copy(
                                status = if (outcome.sent == targets.size) {
                                    JobStatus.Sent
                                } else {
                                    JobStatus.Failed
                                },
                                error = if (outcome.sent == targets.size) {
                                    null
                                } else {
                                    outcome.message
                                },
                                deliveredTo = job.deliveredTo + outcome.delivered,
                            )
                        },
                    )
                }
            } catch (caught: Exception) {
                if (caught is CancellationException) throw caught
                mutableState.update {
                    it.copy(
                        queue = it.queue.map { job ->
                            if (job.id == receipt.id) {
                                job.copy(
                                    status = JobStatus.Failed,
                                    error = caught.message
                                        ?: "Could not print the receipt.",
                                )
                            } else {
                                job
                            }
                        },
                        batch = BatchProgress(total = targets.size, failed = targets.size),
                    )
                }
            } finally {
                mutableState.update { it.copy(printing = false) }
            }
        }
    }

    /**
     * Failed jobs in the run go back to Queued before sending, and batch progress starts at the
     * number of jobs. sendJobs then reports each result through updateJob.
     */
    private fun printJobs(target: PrinterTarget, jobs: List<PrintJob>) {
        val ids = jobs.map { it.id }.toSet()
        mutableState.update {
            it.copy(
                printing = true,
                queue = it.queue.map { job ->
                    // Failed jobs in this run are queued again.
                    if (job.id in ids && job.status == JobStatus.Failed) {
                        job.copy(status = JobStatus.Queued, error = null)
                    } else {
                        job
                    }
                },
                batch = BatchProgress(jobs.size),
            )
        }
        viewModelScope.launch { sendJobs(jobs, target) }
    }

    /**
     * Besides setting the job's status, it counts Sent and Failed results in the active batch. For
     * example, a batch at sent 2, failed 0 moves to sent 3 on a Sent update. Other statuses and a
     * null batch leave the counters unchanged.
     */
    internal fun updateJob(id: Long, status: JobStatus, message: String? = null) {
        mutableState.update { current ->
            current.copy(
                queue = current.queue.map {
                    if (it.id == id) it.copy(status = status, error = message) else it
                },
                batch = current.batch?.let { progress ->
                    when (status) {
                        JobStatus.Sent -> progress.copy(sent = progress.sent + 1)
                        JobStatus.Failed -> progress.copy(failed = progress.failed + 1)
                        else -> progress
                    }
                },
            )
        }
    }

    /**
     * The busy check runs inside update, so it is tested against the latest state rather than a
     * value read earlier.
     */
    private fun edit(block: (PrintState) -> PrintState) =
        mutableState.update { if (it.busy) it else block(it) }

    /**
     * The chosen printer name is kept only when the same server IP stays selected and that server
     * still lists the printer. Otherwise the server's default printer is used, then its first
     * printer, then null when it has none.
     */
    private fun select(current: PrintState, server: PrintServer?): PrintState {
        val printers = server?.printers.orEmpty()
        val preservedPrinter = current.printer?.takeIf { name ->
            current.selectedIp == server?.ip && printers.any { it.name == name }
        }
        return current.copy(
            selectedIp = server?.ip,
            printer = preservedPrinter
                ?: printers.firstOrNull { it.isDefault }?.name
                ?: printers.firstOrNull()?.name,
        )
    }

    /**
     * The MIME type is checked first, then the file name extension. For example, "scan.HEIC" with
     * no MIME type becomes an Image. Files that match neither become Raw only when raw bytes are
     * allowed, and otherwise return null so addFiles skips them.
     */
    private fun describeFile(uri: Uri, allowRawBytes: Boolean): Triple<Uri, String, FileKind>? {
        val name = resolver.displayName(uri) ?: uri.lastPathSegment ?: "Selected file"
        val mime = resolver.getType(uri)
        val kind = when {
            mime == "application/pdf" -> FileKind.Pdf
            mime?.startsWith("image/") == true -> FileKind.Image
            name.endsWith(".pdf", ignoreCase = true) -> FileKind.Pdf
            name.substringAfterLast('.').lowercase() in
                setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif") -> FileKind.Image
            allowRawBytes -> FileKind.Raw
            else -> return null
        }
        return Triple(uri, name, kind)
    }
}

/**
 * Reads OpenableColumns.DISPLAY_NAME from the first row. It gives null when the query returns no
 * cursor or no rows, and use closes the cursor.
 */
private fun ContentResolver.displayName(uri: Uri): String? = query(
    uri,
    arrayOf(OpenableColumns.DISPLAY_NAME),
    null,
    null,
    null,
)?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

// A PDF MIME type or, failing that, a .pdf name.
private fun ContentResolver.isPdf(uri: Uri, name: String): Boolean =
    getType(uri) == "application/pdf" || name.endsWith(".pdf", ignoreCase = true)

/**
 * PC agent printers are compared with samePrinter and direct LAN printers by id alone. A PC
 * printer and a direct printer never count as the same destination.
 */
internal fun PrinterTarget.sameDestination(other: PrinterTarget): Boolean = when (this) {
    is PrinterTarget.PcAgentPrinter -> other is PrinterTarget.PcAgentPrinter && samePrinter(other)
    is PrinterTarget.DirectLanPrinter ->
        other is PrinterTarget.DirectLanPrinter && id == other.id
}
