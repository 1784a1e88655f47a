/*
 * Renders a print client screen from an immutable PrintState and sends every user action to
 * PrintViewModel, so each change flows model → state → recomposition. The body is a LazyColumn
 * with three fixed items (system printing, batch destination and the queue header) followed by one
 * JobCard per queued job. The bottom bar has two modes. When a shared receipt is pending, it shows
 * that receipt's group-sending controls; otherwise it shows the selected batch target and a Print
 * All button. Destination controls switch between a PC-agent card and a direct-LAN card, and
 * OptionPicker supplies the generic dropdown used for choosing a PC and a printer.
 */
package com.solnerio.client.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import com.solnerio.client.model.FileKind
import com.solnerio.client.model.JobStatus
import com.solnerio.client.model.PrintJob
import com.solnerio.client.model.PrinterTarget
import com.solnerio.client.model.RawFormat
import com.solnerio.client.viewmodel.PrintState
import com.solnerio.client.viewmodel.PrintViewModel
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrintScreen(state: PrintState, model: PrintViewModel) {
    // The launcher is created once per composition, and its result goes straight to
    // model.addFiles. The queue header launches it with image and PDF MIME types, and the raw-file
    // button launches it with any type.
    val picker = rememberLauncherForActivityResult(LocalDocuments()) { model.addFiles(it) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // A pending receipt's id takes precedence over the incoming receipt id, and this single id
    // decides which queue entry gets focus.
    val focusedReceiptId = state.pendingReceipt?.id ?: state.incomingReceiptId
    // The effect is keyed on the id, so it runs again only when the focused id changes; queue
    // updates that keep the same id do not scroll again.
    LaunchedEffect(focusedReceiptId) {
        val receiptId = focusedReceiptId ?: return@LaunchedEffect
        // The index is -1 when the receipt is not in the queue, and then no scroll happens. For
        // example, a receipt at queue index 2 scrolls to list item 5.
        val receiptIndex = state.queue.indexOfFirst { it.id == receiptId }
        // Offset past the three fixed items shown above the queue entries.
        if (receiptIndex >= 0) listState.scrollToItem(receiptIndex + 3)
    }
    // The scheme follows the system dark setting and overrides only the primary colour, keeping
    // the Material defaults for everything else.
    val scheme = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = Color(0xFF83D5C7))
    } else {
        lightColorScheme(primary = Color(0xFF006B5F))
    }

    MaterialTheme(colorScheme = scheme) {
        Scaffold(
            topBar = {
                TopAppBar(title = { Text(text = "LocalPrint", maxLines = 1, overflow = TextOverflow.Ellipsis) })
            },
            bottomBar = {
                Surface(tonalElevation = 3.dp) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // A local copy is taken so the smart cast to non-null holds inside the
                        // progress lambda, which runs later. For example, 3 finished of 4 total
                        // gives progress 0.75.
                        val activeBatch = state.batch
                        if (activeBatch != null) {
                            LinearProgressIndicator(
                                progress = { activeBatch.finished.toFloat() / activeBatch.total },
                                modifier = Modifier.fillMaxWidth()
                            )
                            Text(
                                text = "${activeBatch.finished} of ${activeBatch.total} processed · " +
                                    "${activeBatch.sent} sent · ${activeBatch.failed} failed",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The label is null when no target is selected. Because this when is an
                        // expression, it must be exhaustive, so a new PrinterTarget subtype would
                        // need its own branch here.
                        val target = when (val selected = state.target) {
                            is PrinterTarget.DirectLanPrinter -> "Direct LAN · ${selected.name}"
                            is PrinterTarget.PcAgentPrinter -> "PC-spooled · ${selected.printerName}"
                            null -> null
                        }
                        // A pending receipt switches the whole bottom bar into receipt mode, which
                        // replaces the batch target label and the Print All button.
                        val receipt = state.pendingReceipt
                        if (receipt != null) {
                            // This counts the group targets that have not yet received this
                            // receipt.
                            val remainingCount = state.remainingReceiptTargets.size
                            Text(
                                text = receipt.name,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The order of the checks matters. Loading wins, then an empty group,
                            // then nothing left to send. For example, groupBusy false, groupCount
                            // 3 and no remaining targets gives the "already received" message.
                            Text(
                                text = when {
                                    state.groupBusy -> "Loading the printer group…"
                                    state.groupCount == 0 -> "Select printers under System printing → Choose targets."
                                    remainingCount == 0 -> "The currently selected printers already received this receipt."
                                    else -> "LocalPrint Group · $remainingCount printer(s) to send"
                                },
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The button appears only after the group has loaded and every target
                            // has been served. It scrolls to list item 0, the system-print card.
                            if (!state.groupBusy && remainingCount == 0) {
                                TextButton(
                                    onClick = { scope.launch { listState.animateScrollToItem(0) } }
                                ) { Text("Choose targets") }
                            }
                            // Whether the button is enabled comes entirely from
                            // state.canPrintReceipt; this screen adds no checks of its own.
                            Button(
                                onClick = model::printSharedReceipt,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = state.canPrintReceipt
                            ) {
                                Text(
                                    text = when {
                                        state.printing -> "Sending…"
                                        // The in-progress label wins over Failed, so a retry
                                        // already under way shows "Sending…".
                                        receipt.status == JobStatus.Failed -> "Retry receipt"
                                        else -> "Print receipt"
                                    }
                                )
                            }
                        } else {
                            // In batch mode the target label is shown only when a target is
                            // selected.
                            target?.let {
                                Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            Button(
                                onClick = model::printAll,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = state.canPrint
                            ) {
                                Text(if (state.printing) "Sending batch…" else "Print All")
                            }
                        }
                    }
                }
            }
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Stable keys keep these three fixed items in place. Their count must match the +3
                // scroll offset in the LaunchedEffect above, so adding or removing a fixed item
                // requires changing that offset.
                item(key = "system-print") {
                    SystemPrintCard(state, model)
                }
                item(key = "destination") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(text = "Batch destination", style = MaterialTheme.typography.titleLarge)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both chips are disabled while busy, so the mode cannot change during
                            // a scan, a connect or a send.
                            FilterChip(
                                selected = !state.directMode,
                                onClick = { model.selectMode(false) },
                                label = { Text("PC agent") },
                                enabled = !state.busy
                            )
                            FilterChip(
                                selected = state.directMode,
                                onClick = { model.selectMode(true) },
                                label = { Text("Direct LAN") },
                                enabled = !state.busy
                            )
                        }
                        // Only one destination card is composed at a time, so DestinationCard's
                        // saved manual IP lives only while PC-agent mode is shown.
                        if (state.directMode) DirectDestinationCard(state, model) else DestinationCard(state, model)
                    }
                }
                item(key = "queue") {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "Print queue",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleLarge
                        )
                        // Clear is enabled only when the queue has entries and nothing is busy.
                        TextButton(
                            onClick = model::clear,
                            enabled = !state.busy && state.queue.isNotEmpty()
                        ) { Text("Clear") }
                    }
                    OutlinedButton(
                        onClick = {
                            picker.launch(arrayOf("image/*", "application/pdf"))
                        },
                        enabled = !state.busy
                    ) { Text(if (state.readingFiles) "Reading files…" else "Add files") }
                    // The printer-ready option appears only for a direct LAN target whose format
                    // is RAW_BYTES, and it accepts files of any MIME type.
                    val directPrinter = state.target as? PrinterTarget.DirectLanPrinter
                    if (directPrinter?.formatMode == RawFormat.RAW_BYTES) {
                        TextButton(
                            onClick = {
                                picker.launch(arrayOf("*/*"))
                            },
                            enabled = !state.busy
                        ) { Text("Add printer-ready file") }
                    }
                    // File-reading errors from the model are shown here in the error colour.
                    state.fileMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (state.queue.isEmpty()) {
                        Text("Add images or PDFs to queue a batch.", style = MaterialTheme.typography.bodyMedium)
                    }
                    // The PDF conversion note appears only in PC-agent mode and only while at
                    // least one PDF is queued.
                    if (!state.directMode && state.queue.any { it.kind == FileKind.Pdf }) {
                        Text(
                            text = "LAN Print converts PDF pages to images for the Windows agent.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // In direct mode the "Sent" status means only that the bytes were written, and
                    // this note says so.
                    if (state.directMode && state.queue.isNotEmpty()) {
                        Text(
                            text = "Sent means the bytes were written to the printer connection.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Items are keyed by job id, so each card stays with its job when others are
                // removed. Ids must be unique and must not equal the fixed keys, because
                // LazyColumn rejects duplicate keys.
                items(state.queue.size, key = { state.queue[it].id }) { index ->
                    JobCard(state.queue[index], editable = !state.busy, model = model)
                }
            }
        }
    }
}

/**
 * This is the PC-agent destination card. The user can scan the network, pick a discovered PC and
 * one of its printers, or connect to a typed IP.
 */
@Composable
private fun DestinationCard(state: PrintState, model: PrintViewModel) {
    // rememberSaveable keeps the typed IP across configuration changes. The text stays local to
    // this card and reaches the model only when Connect is pressed.
    var manualIp by rememberSaveable { mutableStateOf("") }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text = "Destination", style = MaterialTheme.typography.titleLarge)
            OutlinedButton(onClick = model::scan, enabled = !state.busy) {
                Text(if (state.scanning) "Scanning…" else "Scan Wi-Fi")
            }
            // The same indeterminate bar covers both scanning and connecting.
            if (state.scanning || state.connecting) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            val server = state.server
            // The PC picker appears only after at least one server is known, and the printer
            // picker appears only once a PC is selected.
            if (state.servers.isNotEmpty()) {
                OptionPicker(
                    label = "PC",
                    selected = server?.let { "${it.name} · ${it.ip}" } ?: "Select a PC",
                    options = state.servers,
                    enabled = !state.busy,
                    optionText = { "${it.name} · ${it.ip} · ${it.printers.size} printer(s)" },
                    onSelect = model::selectPc
                )
                // A selected PC with an empty printer list gets a message instead of a picker.
                if (server != null && server.printers.isEmpty()) {
                    Text(
                        text = "This PC has no installed printers.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else if (server != null) {
                    // The selected label shows the printer name from state, not the option object,
                    // and falls back to a prompt when it is null.
                    OptionPicker(
                        label = "Printer",
                        selected = state.printer ?: "Select a printer",
                        options = server.printers,
                        enabled = !state.busy,
                        optionText = { "${it.name.orEmpty()}${if (it.isDefault) " (default)" else ""}" },
                        onSelect = { printer -> printer.name?.let(model::selectPrinter) }
                    )
                }
            }
            OutlinedTextField(
                value = manualIp,
                onValueChange = { if (it.length <= 15) manualIp = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { Text("Manual PC IP") },
                placeholder = { Text("192.168.1.10") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true
            )
            // The raw, untrimmed text goes to model.connect. The button is enabled only for
            // non-blank input while not busy.
            TextButton(
                onClick = { model.connect(manualIp) },
                enabled = !state.busy && manualIp.isNotBlank()
            ) { Text(if (state.connecting) "Connecting…" else "Connect by IP") }
            // Network errors from scanning or connecting are shown in the error colour.
            state.networkMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * This is a generic single-choice dropdown. The button shows "label: selected", the menu lists
 * each option through optionText, and the open/closed flag is local and not saved across
 * configuration changes.
 */
@Composable
fun <T> OptionPicker(
    label: String,
    selected: String,
    options: List<T>,
    enabled: Boolean,
    optionText: (T) -> String,
    onSelect: (T) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        ) { Text("$label: $selected", maxLines = 1, overflow = TextOverflow.Ellipsis) }
        // ANDing with enabled hides the menu while the picker is disabled, even if expanded is
        // still true.
        DropdownMenu(expanded = expanded && enabled, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(optionText(option)) },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    }
                )
            }
        }
    }
}

/**
 * Each card shows one queued job's name, kind, status and error. The copies field and the Remove
 * button call the model with the job id.
 */
@Composable
private fun JobCard(job: PrintJob, editable: Boolean, model: PrintViewModel) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = job.name,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The when must cover every FileKind, so a new kind needs a label here.
            val kindLabel = when (job.kind) {
                FileKind.Image -> "Image"
                FileKind.Pdf -> "PDF"
                FileKind.Raw -> "Printer-ready file"
            }
            // The status is shown as its raw enum name, and Failed is coloured as an error.
            Text(
                "$kindLabel · ${job.status.name}",
                color = if (job.status == JobStatus.Failed) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant
            )
            job.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The copies text is kept as a string and sent unparsed to model.setCopies, and
                // copyCount being null marks it invalid. Editing is locked once the job is Sent or
                // has been delivered to any target.
                OutlinedTextField(
                    value = job.copies,
                    onValueChange = { model.setCopies(job.id, it) },
                    modifier = Modifier.width(108.dp),
                    enabled = editable && job.status != JobStatus.Sent && job.deliveredTo.isEmpty(),
                    label = { Text("Copies") },
                    isError = job.copyCount == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // Remove depends only on editable, so a job that was already sent can still be
                // removed when nothing is busy.
                TextButton(onClick = { model.remove(job.id) }, enabled = editable) { Text("Remove") }
            }
            // The range hint appears whenever copyCount is null, and that also covers an empty
            // field.
            if (job.copyCount == null) {
                Text(
                    text = "Enter 1 to 32,767 copies.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
