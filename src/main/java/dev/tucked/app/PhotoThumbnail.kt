/*
 * Draws one tote photo as a cropped, rounded tile with a selection checkbox and a remove button on
 * top. Both controls put a fresh ArrayList into their MutableState rather than changing the
 * current list, so the state holds a new value and readers recompose. Selection is locked while
 * analysis runs, and removal is locked during import, save or analysis.
 */
package dev.tucked.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable fun PhotoThumbnail(index: Int, items: List<String>, vm: ToteViewModel, selectedPhotos: MutableState<ArrayList<String>>, photos: MutableState<ArrayList<String>>, saving: Boolean, analyzing: MutableState<Boolean>, importing: MutableState<Boolean>) {
    // index must be within items, or this lookup throws.
    val photo = items[index]
    Box {
        AsyncImage(model = vm.photo(photo), contentDescription = "Photo attached to this tote", modifier = Modifier.size(108.dp).clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.Crop)
        // The handler is remembered per state object and photo, and it reads selectedPhotos.value
        // only when called, so it always starts from the current list.
        Checkbox(checked = photo in selectedPhotos.value, onCheckedChange = remember(selectedPhotos, photo) { { checked: Boolean -> selectedPhotos.value = ArrayList(selectedPhotos.value).apply { if (checked) add(photo) else remove(photo) } } }, enabled = !analyzing.value, modifier = Modifier
                .align(Alignment.BottomStart)
                .background(Cream.copy(.9f), RoundedCornerShape(8.dp)))
        // remove drops only the first matching path and leaves selectedPhotos unchanged;
        // analyzePhotos filters by photos, so a removed photo that is still selected is ignored
        // there.
        FilledIconButton(onClick = remember(photos, photo) { { photos.value = ArrayList(photos.value).apply { remove(photo) } } }, enabled = !importing.value && !saving && !analyzing.value, colors = IconButtonDefaults.filledIconButtonColors(containerColor = Cream), modifier = Modifier.align(Alignment.TopEnd).size(36.dp)) { Icon(Icons.Rounded.Close, contentDescription = "Remove photo") }
    }
}
