/*
 * Picks the one screen that fills the content area, based on storage state and a set of navigation
 * holders the caller owns. Screens never navigate directly; their callbacks write to `selectedId`,
 * `editingId` or a `show*` flag, and the next recomposition picks a new branch. The `show*` flags
 * are only ever set to true here. Saving and deleting go through the view model, and navigation
 * changes only inside the callbacks passed to it.
 */
package dev.tucked.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ToteRecallAppContent(
    private val state: State<StorageState>,
    private val model: ToteViewModel,
    private val selected: Tote?,
    private val selectedId: MutableState<String?>,
    private val editingId: MutableState<String?>,
    private val showAdd: MutableState<Boolean>,
    private val showAccount: MutableState<Boolean>,
    private val showBatch: MutableState<Boolean>,
    private val showPrinter: MutableState<Boolean>,
    private val showLocations: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
    private val newLabelValue: MutableState<String>,
    private val launchScanner: (String?) -> Unit,
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The given padding goes on a full-size box, so every branch is laid out inside the padded
        // area.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
            contentAlignment = Alignment.TopStart,
        ) {
            // The first true condition wins. Loading hides everything, a missing email shows login
            // even when `failed` is set, and an open editor takes precedence over a selected tote.
            when {
                state.value.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.value.email == null ->
                    LoginScreen(
                        busy = state.value.busy,
                        prefill = model.rememberedLogin(),
                        onLogin = { email, password, remember ->
                            model.login(email, password, remember = remember)
                        },
                    )
                state.value.failed ->
                    Column(
                        modifier =
                            Modifier
                                .align(Alignment.Center)
                                .padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "Inventory unavailable",
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        Text(
                            "Couldn't load your saved inventory. Try again.",
                            modifier = Modifier.padding(vertical = 16.dp),
                        )
                        // Retry only asks the model to reload; the spinner or inventory appears
                        // once the state it publishes changes.
                        Button(onClick = { model.reload() }) {
                            Text("Retry")
                        }
                    }
                editingId.value != null -> {
                    // The `!!` cannot fail because this branch is reached only when the value is
                    // non-null. Reading it once keeps the `remember` key and the lookups on the
                    // same id.
                    val editingIdValue = editingId.value!!
                    val editing =
                        remember(editingIdValue) {
                            if (state.value.totes.any { it.id == editingIdValue }) {
                                state.value.totes.first { it.id == editingIdValue }
                            } else {
                                // Unknown id: a new tote numbered after the highest existing one.
                                val nextNumber = (state.value.totes.maxByOrNull { it.number }?.number ?: 0) + 1
                                // E.g. totes numbered 2 and 5 give number 6; with no totes the new
                                // one is number 1, carrying the pending label, if any.
                                Tote(
                                    id = editingIdValue,
                                    number = nextNumber,
                                    labelValue = newLabelValue.value.ifBlank { null },
                                )
                            }
                        }
                    ToteEditor(
                        initial = editing,
                        model = model,
                        busy = state.value.busy,
                        onBack = { editingId.value = null },
                        onSave = { tote -> saveTote(model, editingId, selectedId, tote) },
                    )
                }
                selected != null ->
                    ToteDetail(
                        tote = selected,
                        model = model,
                        onBack = { selectedId.value = null },
                        onEdit = { editingId.value = selected.id },
                        onAddPhoto = { launchScanner(selected.id) },
                        onDelete = { deleteTote(model, selected, selectedId) },
                    )
                else ->
                    ToteHome(
                        totes = state.value.totes,
                        model = model,
                        onSelect = { selectedId.value = it.id },
                        onAdd = { showAdd.value = true },
                        onBatch = { showBatch.value = true },
                        onAccount = { showAccount.value = true },
                        onLocations = { showLocations.value = true },
                        onPrinter = { showPrinter.value = true },
                        onAbout = { showAbout.value = true },
                    )
            }
        }
    }

    /**
     * When the save callback runs, the saved tote becomes selected and the editor closes, so the
     * detail screen opens on it. Selecting first means the detail branch is ready as soon as
     * editing ends.
     */
    private fun saveTote(
        model: ToteViewModel,
        editingId: MutableState<String?>,
        selectedId: MutableState<String?>,
        tote: Tote,
    ) {
        model.save(tote) {
            selectedId.value = tote.id
            editingId.value = null
        }
    }

    /**
     * Clearing the selection in the delete callback drops the detail screen and falls back to the
     * home list.
     */
    private fun deleteTote(
        model: ToteViewModel,
        tote: Tote,
        selectedId: MutableState<String?>,
    ) {
        model.delete(tote) { selectedId.value = null }
    }
}
