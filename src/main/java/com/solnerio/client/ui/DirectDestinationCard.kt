/*
 * Renders a card for configuring and checking a printer reached over a raw TCP connection on the
 * local network, driven entirely by PrintState and reporting every action to PrintViewModel. With
 * no saved printer selected, or while editing, it shows a form whose drafts live in local saveable
 * state. Otherwise it shows a read-only summary. Controls are disabled while state.busy is set.
 * The card also shows a progress bar while the direct connection is working, and the latest
 * feedback message.
 */
package com.solnerio.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solnerio.client.model.RawFormat
import com.solnerio.client.viewmodel.PrintState
import com.solnerio.client.viewmodel.PrintViewModel

@Composable
internal fun DirectDestinationCard(state: PrintState, model: PrintViewModel) {
    val selected = state.directPrinter
    // Keyed on the whole selected value, so any change to the selection drops back out of edit
    // mode.
    var editing by rememberSaveable(selected) { mutableStateOf(false) }
    // Drafts are keyed on the printer id. Switching printers reloads them, and a null id gives
    // blank fields.
    var name by rememberSaveable(selected?.id) { mutableStateOf(selected?.name.orEmpty()) }
    var ip by rememberSaveable(selected?.id) { mutableStateOf(selected?.ipAddress.orEmpty()) }
    // Port 9100 is the default when no printer is selected.
    var port by rememberSaveable(selected?.id) { mutableStateOf(selected?.port?.toString() ?: "9100") }
    var format by rememberSaveable(selected?.id) { mutableStateOf(selected?.formatMode ?: RawFormat.RAW_IMAGE) }
    val enabled = !state.busy
    OutlinedCard(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Direct LAN · RAW TCP", style = MaterialTheme.typography.titleMedium)
        if (state.directPrinters.isNotEmpty()) OptionPicker(
            "Saved printer", selected?.name ?: "Select a printer",
            state.directPrinters, enabled, { "${it.name} · ${it.ipAddress}:${it.port}" }, { model.selectDirect(it.id) }
        )
        if (selected == null || editing) {
            OutlinedTextField(name, { name = it.take(80) }, label = { Text("Name") }, enabled = enabled, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(ip, { ip = it.take(15) }, label = { Text("IP address") }, enabled = enabled, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), modifier = Modifier.fillMaxWidth())
            // Non-digits are stripped and five digits are kept, so typing "91a00x" leaves "9100".
            OutlinedTextField(port, { port = it.filter { ch -> ch in '0'..'9' }.take(5) }, label = { Text("Port") }, enabled = enabled, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
            OptionPicker("Format", format.label, RawFormat.entries, enabled, RawFormat::label) { format = it }
            Text(format.help, style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null id asks the model to save a new entry rather than update the selected
                // one.
                Button({ model.saveDirect(selected?.id, name, ip, port, format) }, enabled = enabled) { Text("Save") }
                // Tests the unsaved draft address and port, not the stored printer.
                TextButton({ model.testDirect(ip, port) }, enabled = enabled) { Text("Test") }
                if (selected != null) {
                    // Restores the drafts by hand, because the id-keyed state would otherwise keep
                    // the abandoned edits.
                    TextButton({ name = selected.name; ip = selected.ipAddress; port = selected.port.toString(); format = selected.formatMode; editing = false }, enabled = enabled) { Text("Cancel") }
                    TextButton({ model.removeDirect(selected.id) }, enabled = enabled) { Text("Remove") }
                }
            }
        } else {
            // Shows the saved printer's values, not any drafts.
            Text("${selected.ipAddress}:${selected.port} · ${selected.formatMode.label}")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clearing the selection returns the card to the form, with blank drafts under the
                // null id.
                TextButton({ model.selectDirect(null) }, enabled = enabled) { Text("Clear") }
                TextButton({ editing = true }, enabled = enabled) { Text("Edit") }
                TextButton({ model.testDirect(selected.ipAddress, selected.port.toString()) }, enabled = enabled) { Text("Test") }
            }
        }
        // This is separate from state.busy, which only disables the controls.
        if (state.directBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Errors use the theme's error colour, and other messages use the primary colour.
        state.directFeedback?.let { Text(it.message, color = if (it.error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary) }
    } }
}
