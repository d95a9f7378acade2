/*
 * Renders the full-width save button, which gathers every editor state into a copy of the seed
 * tote and passes it to onSave. Values are read through delegated state, so the button recomposes
 * when any field changes. It stays disabled while the name is blank or a save, photo import or
 * analysis is in progress. Tote fields not named in the copy keep the seed's values.
 */
package dev.tucked.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ToteSaveButton(
    saving: Boolean,
    onSave: (Tote) -> Unit,
    nameState: MutableState<String>,
    locationIdState: MutableState<String?>,
    contentsState: MutableState<String>,
    notesState: MutableState<String>,
    photosState: MutableState<ArrayList<String>>,
    tagsState: MutableState<String>,
    seed: Tote,
    locationLabel: String,
    importingState: MutableState<Boolean>,
    analyzingState: MutableState<Boolean>,
) {
    val name by nameState
    val locationId by locationIdState
    val contents by contentsState
    val notes by notesState
    val photos by photosState
    val tags by tagsState
    val importing by importingState
    val analyzing by analyzingState
    // Tags are split at commas only, so "a, b" yields "a" and " b". The photo list is copied, so
    // later changes to the state's list do not reach the saved tote.
    Button(
        onClick = {
            onSave(
                seed.copy(
                    name = name,
                    location = locationLabel,
                    items = contents.lines(),
                    notes = notes,
                    photos = photos.toList(),
                    tags = tags.split(','),
                    locationId = locationId,
                ),
            )
        },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp)
            .height(56.dp),
        enabled = name.isNotBlank() && !saving && !importing && !analyzing,
        shape = RoundedCornerShape(18.dp),
    ) {
        ToteSaveButtonContent(saving)
    }
}
