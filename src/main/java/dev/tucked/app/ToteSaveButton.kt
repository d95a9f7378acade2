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
    nameDelegate: MutableState<String>,
    locationIdDelegate: MutableState<String?>,
    contentsDelegate: MutableState<String>,
    notesDelegate: MutableState<String>,
    photosDelegate: MutableState<ArrayList<String>>,
    tagsDelegate: MutableState<String>,
    seed: Tote,
    locationLabel: String,
    importingDelegate: MutableState<Boolean>,
    analyzingDelegate: MutableState<Boolean>,
) {
    val name by nameDelegate
    val locationId by locationIdDelegate
    val contents by contentsDelegate
    val notes by notesDelegate
    val photos by photosDelegate
    val tags by tagsDelegate
    val importing by importingDelegate
    val analyzing by analyzingDelegate
    // Saving is disabled for a blank name, or while a save, photo import or analysis runs. Fields
    // not set here keep the seed's values. Contents are split per line and tags per comma, with no
    // trimming: "a, b" gives "a" and " b", and empty text gives one empty entry. Photos are copied
    // into a new list.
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
        modifier = Modifier.fillMaxWidth().padding(horizontal = (24).dp, vertical = (14).dp)
            .height((56).dp),
        enabled = name.isNotBlank() && !saving && !importing && !analyzing,
        shape = RoundedCornerShape((18).dp),
    ) {
        ToteSaveButtonContent(saving)
    }
}
