/*
 * Shows a dialog for browsing and editing storage locations, or for picking one when a selection
 * callback is given. LocationsDialog reads the location list and the shared state (busy flag and
 * totes) from the view model and keeps one piece of local state, the location being edited, which
 * opens LocationEditor on top of it. The editor saves or deletes through the view model and
 * reports back through callbacks, which close the editor and, in picker mode, also finish the
 * selection. A nested confirmation dialog guards deletion, and every control that starts a change
 * is disabled while the state reports busy.
 */
package dev.tucked.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * With onSelect null the dialog only manages locations; with onSelect set, tapping a location,
 * choosing Unassigned or saving a new or edited location hands that choice to onSelect and then
 * calls onClose.
 */
@Composable
fun LocationsDialog(
    vm: ToteViewModel,
    onClose: () -> Unit,
    onSelect: ((StorageLocation?) -> Unit)? = null,
) {
    val locations by vm.locations.collectAsStateWithLifecycle()
    val state by vm.state.collectAsStateWithLifecycle()
    // Null means no editor is shown; any non-null value is the seed passed to LocationEditor.
    // Plain remember means an open editor is dropped on configuration change.
    var editing by remember { mutableStateOf<StorageLocation?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text("Done") } },
        title = { Text(if (onSelect == null) "Locations" else "Choose location") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only in picker mode, where selecting Unassigned passes null rather than a
                // location.
                if (onSelect != null) {
                    TextButton({ onSelect(null); onClose() }) { Text("Unassigned") }
                }
                // The hint sits above the Add button, so an empty list still offers a way to
                // create the first location.
                if (locations.isEmpty()) Text("Add a location to get started.")
                locations.forEach { location ->
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            if (onSelect != null) {
                                // In picker mode the label itself becomes the selection button.
                                TextButton(
                                    { onSelect(location); onClose() },
                                    enabled = !state.busy,
                                ) { Text(location.label) }
                            } else Text(location.label, style = MaterialTheme.typography.titleMedium)
                            if (location.notes.isNotBlank()) {
                                Text(location.notes, style = MaterialTheme.typography.bodySmall)
                            }
                            Row(verticalAlignment = Alignment.Top) {
                                // Counts every tote whose locationId matches this location,
                                // scanning the whole tote list once per card; three matching totes
                                // show "3 totes".
                                Text(
                                    "${state.totes.count { it.locationId == location.id }} totes",
                                    Modifier.weight(1f).padding(top = 12.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                TextButton({ editing = location }, enabled = !state.busy) { Text("Edit") }
                            }
                        }
                    }
                }
                // A fresh default StorageLocation seeds the editor, so the same editor handles
                // both adding and editing.
                Button({ editing = StorageLocation() }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
                    Text("Add location")
                }
            }
        },
    )
    // Drawn after the list dialog so it appears above it. Cancelling only clears editing; a
    // successful save also clears it and, in picker mode, selects the saved location and closes
    // the list too.
    editing?.let { seed ->
        LocationEditor(seed, vm, { editing = null }) { saved ->
            editing = null
            if (onSelect != null) {
                onSelect(saved)
                onClose()
            }
        }
    }
}

@Composable
private fun LocationEditor(
    seed: StorageLocation,
    vm: ToteViewModel,
    onClose: () -> Unit,
    onSaved: (StorageLocation) -> Unit,
) {
    // Keyed on seed.id, so the fields reset to the seed's values when a seed with a different id
    // is passed and keep their typed text across configuration changes.
    var name by rememberSaveable(seed.id) { mutableStateOf(seed.name) }
    var reference by rememberSaveable(seed.id) { mutableStateOf(seed.reference) }
    var notes by rememberSaveable(seed.id) { mutableStateOf(seed.notes) }
    var confirmDelete by remember { mutableStateOf(false) }
    val state by vm.state.collectAsStateWithLifecycle()
    // A location is in use when any tote's locationId matches it, which blocks deletion below.
    val inUse = state.totes.any { it.locationId == seed.id }
    // Dismissal is ignored while busy so the editor stays open until a pending save or delete
    // finishes. Save sends a copy of the seed with the edited fields and is enabled only for a
    // non-blank name.
    AlertDialog(
        onDismissRequest = { if (!state.busy) onClose() },
        confirmButton = {
            TextButton(
                { vm.saveLocation(seed.copy(name = name, reference = reference, notes = notes), onSaved) },
                enabled = name.isNotBlank() && !state.busy,
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClose, enabled = !state.busy) { Text("Cancel") } },
        title = { Text(if (seed.revision == 0) "Add location" else "Edit location") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Input is cut to the field's maximum length as it is typed
                OutlinedTextField(
                    name,
                    { name = it.take(60) },
                    label = { Text("Name") },
                    placeholder = { Text("Garage shelf") },
                    singleLine = true,
                    enabled = !state.busy,
                )
                // Unlike the name, a blank reference does not block saving.
                OutlinedTextField(
                    reference,
                    { reference = it.take(30) },
                    label = { Text("Short reference") },
                    placeholder = { Text("G1") },
                    singleLine = true,
                    enabled = !state.busy,
                )
                // Not single-line, so notes can span several lines up to 500 characters.
                OutlinedTextField(
                    notes,
                    { notes = it.take(500) },
                    label = { Text("Notes") },
                    enabled = !state.busy,
                )
                // Delete is offered only when seed.revision is above zero; the title treats
                // revision 0 as adding a new location.
                if (seed.revision > 0) {
                    TextButton(
                        { confirmDelete = true },
                        enabled = !state.busy && !inUse,
                    ) { Text("Delete location") }
                    // Explains why the delete button is disabled.
                    if (inUse) {
                        Text(
                            "Move its totes to another location before deleting it.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
    // The delete callback clears the confirmation and then closes the editor, which in
    // LocationsDialog clears editing.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton({ vm.deleteLocation(seed) { confirmDelete = false; onClose() } }, enabled = !state.busy) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton({ confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete ${seed.label}?") },
            text = { Text("This cannot be undone.") },
        )
    }
}
