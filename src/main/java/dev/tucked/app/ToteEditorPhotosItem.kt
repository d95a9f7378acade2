/*
 * Renders the photos section of a tote editor as one lazy-list item. It shows a photo count, a
 * horizontal strip of thumbnails, camera and library buttons, two pairs of mode chips and an
 * analyze button. All shared state comes from the caller as MutableState holders, so chip clicks
 * write straight back to that state and the UI recomposes. The analyze button runs analyzePhotos
 * in the given scope, passing the current photos, selection, mode flags and the suggestions
 * holder. Adding photos is disabled while saving, importing or analyzing, or once twelve photos
 * exist.
 */
package dev.tucked.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * saving is a plain Boolean fixed at construction, so a new instance is needed to reflect a
 * change; the other flags are read from their MutableState on each composition.
 */
internal class ToteEditorPhotosItem(
    private val photos: MutableState<ArrayList<String>>,
    private val vm: ToteViewModel,
    private val selectedPhotos: MutableState<ArrayList<String>>,
    private val saving: Boolean,
    private val scope: CoroutineScope,
    private val detailed: MutableState<Boolean>,
    private val wholeTote: MutableState<Boolean>,
    private val analyzing: MutableState<Boolean>,
    private val importing: MutableState<Boolean>,
    private val context: Context,
    private val takePhoto: () -> Unit,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val suggestions: MutableState<PhotoSuggestions?>,
) {
    /**
     * As an extension on LazyItemScope, Content can only be called from inside a lazy list's item
     * block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The limit of 12 shown here matches the size check in both add buttons' enabled
        // conditions.
        SectionHeading("Photos", "${photos.value.size} / 12")
        Text(
            "The things inside, or a quick photo of the whole tote.",
            color = Muted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp)
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each thumbnail is keyed by its URI string, and LazyRow requires unique keys, so the
            // list must hold each URI at most once. The index comes from indexOf, which returns
            // the first match.
            items(photos.value, key = { it }) { uri ->
                PhotoThumbnail(photos.value.indexOf(uri), photos.value, vm, selectedPhotos, photos, saving, analyzing, importing)
            }
        }
        Row(
            Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // If the camera permission is already granted, the click calls takePhoto at once;
            // otherwise it only launches the permission request and takes no photo on this click.
            OutlinedButton(
                onClick = {
                    // Ask for the camera permission first if it has not been granted yet.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) takePhoto()
                    else permission.launch(Manifest.permission.CAMERA)
                },
                enabled = !saving && !importing.value && !analyzing.value && photos.value.size < 12,
                shape = RoundedCornerShape(12.dp)
            ) { TakePhotoContent() }
            // ImageOnly limits the system picker to images. The chosen Uris go to the picker
            // launcher's result callback, not to this onClick.
            OutlinedButton(
                onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = !saving && !importing.value && !analyzing.value && photos.value.size < 12,
                shape = RoundedCornerShape(12.dp)
            ) { ChooseFromLibraryContent() }
        }
        // importing also disables the add and analyze buttons, so the bar shows during the same
        // period in which they are inactive.
        if (importing.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 12.dp))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both chips toggle a single Boolean, so exactly one is selected. They are disabled
            // while analyzing, so the mode cannot change during a run.
            FilterChip(selected = !detailed.value, onClick = { detailed.value = false }, label = { QuickLabel() }, enabled = !analyzing.value)
            FilterChip(selected = detailed.value, onClick = { detailed.value = true }, label = { DetailedLabel() }, enabled = !analyzing.value)
        }
        Text(
            if (detailed.value) "Find names and read packaging text. Review suggestions before adding." else "Identify common items. Works offline.",
            color = Muted,
            style = MaterialTheme.typography.bodyMedium
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Whole and partial work the same way on wholeTote and are locked during analysis.
            FilterChip(selected = wholeTote.value, onClick = { wholeTote.value = true }, label = { WholeToteLabel() }, enabled = !analyzing.value)
            FilterChip(selected = !wholeTote.value, onClick = { wholeTote.value = false }, label = { PartialToteLabel() }, enabled = !analyzing.value)
        }
        Text("Check up to 4 photos, or leave unchecked to use the first 4.", color = Muted, fontSize = 12.sp)
        // Launching in scope lets the click return at once. The button stays disabled while
        // analyzing is true or while there are no photos.
        FilledTonalButton(
            onClick = { scope.launch { analyzePhotos(analyzing, photos, selectedPhotos, vm, detailed, wholeTote, suggestions) } },
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            enabled = !saving && !importing.value && !analyzing.value && photos.value.isNotEmpty(),
            shape = RoundedCornerShape(14.dp)
        ) { AnalyzeButtonContent(analyzing, detailed) }
    }
}
