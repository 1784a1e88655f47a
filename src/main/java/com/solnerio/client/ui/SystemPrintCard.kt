/*
 * Shows a card for choosing which printers receive jobs that other apps send through the Android
 * print system. Everything shown comes from PrintState, and every change to group membership goes
 * back through PrintViewModel.selectGroupPc or selectGroupDirect. The card can add the currently
 * chosen target in one tap, list PC-spooled and Direct LAN printers as checkboxes, open the system
 * print settings and show the last group error or result. Only the expanded toggle and the
 * settings-failure flag are local, and rememberSaveable keeps both across activity recreation.
 */
package com.solnerio.client.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import com.solnerio.client.R
import com.solnerio.client.model.PrinterTarget
import com.solnerio.client.model.printerTargets
import com.solnerio.client.printservice.requiresSaveAsDialog
import com.solnerio.client.printservice.samePrinter
import com.solnerio.client.viewmodel.PrintState
import com.solnerio.client.viewmodel.PrintViewModel

@Composable
fun SystemPrintCard(
    state: PrintState,
    model: PrintViewModel,
) {
    val context = LocalContext.current
    // Flipped by the toggle button, and also forced on after a target is added from the selection
    // so that the user sees the new checkbox.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var settingsUnavailable by rememberSaveable { mutableStateOf(false) }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                "System printing",
                style = MaterialTheme.typography.titleMedium
            )
            Text("${stringResource(R.string.group_printer_name)} · ${state.groupCount} selected")
            // The hint shows only when nothing is selected and neither a group operation nor a
            // direct operation is running.
            if (state.groupCount == 0 && !state.groupBusy && !state.directBusy) {
                Text(
                    "Choose at least one target for POS and other Android Print jobs.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A PC agent printer is offered only when it does not need a Save As dialog and no
            // group entry matches it by samePrinter with the same pcIp and apiPort. The same
            // printer at a new address therefore stays eligible. A Direct LAN printer is offered
            // while its id is not yet in groupDirectIds.
            state.target.let { target ->
                val eligible = when (target) {
                    is PrinterTarget.PcAgentPrinter ->
                        !target.requiresSaveAsDialog() &&
                            state.groupPcPrinters.none {
                                it.samePrinter(target) &&
                                    it.pcIp == target.pcIp &&
                                    it.apiPort == target.apiPort
                            }
                    is PrinterTarget.DirectLanPrinter -> target.id !in state.groupDirectIds
                    null -> false
                }

                if (eligible) {
                    // The add button stays visible during group or general busy states, but it is
                    // disabled.
                    val canStage = !state.groupBusy && !state.busy
                    TextButton(
                        onClick = {
                            when (target) {
                                is PrinterTarget.PcAgentPrinter ->
                                    model.selectGroupPc(target, true)
                                is PrinterTarget.DirectLanPrinter ->
                                    model.selectGroupDirect(target.id, true)
                                null -> Unit
                            }
                            expanded = true
                        },
                        enabled = canStage
                    ) { Text(stringResource(R.string.group_add_from_selection)) }
                }
            }

            TextButton(onClick = { expanded = !expanded }) {
                Text(if (expanded) "Hide targets" else "Choose targets")
            }

            TextButton(
                onClick = {
                    settingsUnavailable = try {
                        context.startActivity(Intent(Settings.ACTION_PRINT_SETTINGS))
                        false
                    } catch (_: ActivityNotFoundException) {
                        true
                    }
                }
            ) { Text(stringResource(R.string.open_system_print_settings)) }
            if (settingsUnavailable) {
                Text(
                    "Open Printing in the Android Settings app.",
                    color = MaterialTheme.colorScheme.error
                )
            }

            if (expanded) {
                // Flattens the printers reported by every discovered server into one list, which
                // is used for both display and replacement lookup.
                val discoveredPcPrinters = state.servers.flatMap { it.printerTargets() }
                val visiblePcPrinters = (
                    state.groupPcPrinters +
                        discoveredPcPrinters.filter { candidate ->
                            !candidate.requiresSaveAsDialog() &&
                                state.groupPcPrinters.none { selected -> candidate.samePrinter(selected) }
                        }
                    )
                if (visiblePcPrinters.isEmpty() && state.directPrinters.isEmpty()) {
                    Text("Scan for PC-spooled printers or save a Direct LAN printer below.")
                }
                // Checkboxes and update buttons are disabled while a group operation, a direct
                // operation or a print job is running.
                val targetControlsEnabled =
                    !state.groupBusy && !state.directBusy && !state.printing
                visiblePcPrinters.forEach { printer ->
                    val selected = state.groupPcPrinters.any { printer.samePrinter(it) }
                    val replacement = if (selected) {
                        discoveredPcPrinters.firstOrNull { candidate ->
                            printer.samePrinter(candidate) &&
                                (printer.pcIp != candidate.pcIp ||
                                    printer.apiPort != candidate.apiPort)
                        }
                    } else {
                        null
                    }
                    // Group entries that require Save As can still appear here, because they were
                    // selected before and are kept at the head of the list. They are labelled as
                    // skipped instead of showing their PC details.
                    val printerLabel = if (printer.requiresSaveAsDialog()) {
                        "Skipped by system printing · requires Save As on Windows"
                    } else {
                        "PC-spooled · ${printer.pcName} · ${printer.pcIp}"
                    }
                    TargetCheckbox(
                        name = printer.printerName,
                        detail = printerLabel,
                        checked = selected,
                        enabled = targetControlsEnabled,
                        onChange = { model.selectGroupPc(printer, it) }
                    )
                    // Offers to select the rediscovered address of a printer. It is never offered
                    // for a printer that needs Save As.
                    if (replacement != null && !printer.requiresSaveAsDialog()) {
                        TextButton(
                            onClick = { model.selectGroupPc(replacement, true) },
                            enabled = targetControlsEnabled
                        ) {
                            Text(
                                "Update ${printer.printerName} to " +
                                    "${replacement.pcIp}:${replacement.apiPort}"
                            )
                        }
                    }
                }
                // Every saved Direct LAN printer is listed, whether or not it is selected, and is
                // checked by id membership in the group.
                state.directPrinters.forEach { printer ->
                    TargetCheckbox(
                        name = printer.name,
                        detail = "Direct LAN · ${printer.ipAddress}:${printer.port}",
                        checked = printer.id in state.groupDirectIds,
                        enabled = targetControlsEnabled,
                        onChange = { model.selectGroupDirect(printer.id, it) }
                    )
                }
                Text(
                    "Jobs from other apps go to every selected target.",
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The error and the last result are shown whether or not the target list is expanded.
            state.groupError?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            state.groupResult?.let {
                Text("Last system job", style = MaterialTheme.typography.labelMedium)
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Shows one checkbox row with a name and a detail line beneath it. onChange receives the new
 * checked value straight from Checkbox.
 */
@Composable
private fun TargetCheckbox(
    name: String,
    detail: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange, enabled = enabled)
        Column {
            Text(name)
            Text(detail, style = MaterialTheme.typography.bodySmall)
        }
    }
}
