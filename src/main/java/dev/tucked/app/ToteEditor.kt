package dev.tucked.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun ToteEditor(
    initial: Tote,
    model: ToteViewModel,
    busy: Boolean,
    onBack: () -> Unit,
    onSave: (Tote) -> Unit,
) {
    val context = LocalContext.current
    // Its coroutines write UI state after IO work, so they resume on the main thread, as on a phone,
    // whatever dispatcher the host gives composition effects.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val name = rememberSaveable { mutableStateOf(initial.name) }
    val locationId = rememberSaveable { mutableStateOf(initial.locationId) }
    val locationLabel = rememberSaveable { mutableStateOf(initial.location) }
    val contents = rememberSaveable { mutableStateOf(initial.items.joinToString("\n")) }
    val notes = rememberSaveable { mutableStateOf(initial.notes) }
    val tags = rememberSaveable { mutableStateOf(initial.tags.joinToString(", ")) }
    val photos = rememberSaveable { mutableStateOf(ArrayList(initial.photos)) }
    val selectedPhotos = rememberSaveable { mutableStateOf(ArrayList<String>()) }
    val detailed = rememberSaveable { mutableStateOf(false) }
    val wholeTote = rememberSaveable { mutableStateOf(true) }
    val analyzing = remember { mutableStateOf(false) }
    val importing = remember { mutableStateOf(false) }
    val choosingLocation = remember { mutableStateOf(false) }
    val cameraPath = rememberSaveable { mutableStateOf<String?>(null) }
    val suggestions = remember { mutableStateOf<PhotoSuggestions?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = cameraPath.value?.let(::File) ?: return@rememberLauncherForActivityResult
        if (taken) scope.launch { importCameraPhoto(file, importing, model, photos, cameraPath) }
        else { file.delete(); cameraPath.value = null }
    }
    val takePhoto = {
        val file = File(context.cacheDir, "camera/${UUID.randomUUID()}.jpg").apply { parentFile?.mkdirs() }
        cameraPath.value = file.path
        camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takePhoto()
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(12)) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            importing.value = true
            runCatching { model.importPhotos(uris) }
                .onSuccess { imported -> photos.value = ArrayList(photos.value + imported) }
                .onFailure { if (it !is CancellationException) model.report(it.message ?: "Couldn't add these photos. Please try again.") }
            importing.value = false
        }
    }
    // Photos imported in this session but never saved are removed when the editor is left.
    val leave = {
        model.discardPhotos(photos.value.filterNot(initial.photos::contains))
        onBack()
    }
    BackHandler(onBack = leave)
    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item { IconButton(onClick = leave) { Icon(Icons.Outlined.ArrowBack, "Back") } }
            item { ToteEditorSeedTitle() }
            item { ToteEditorQrPill(initial) }
            item { ToteEditorNameField(name) }
            item { ToteEditorLocation(busy, choosingLocation, locationLabel.value) }
            item { ToteContentsItem(contents) }
            item { ToteNotesItem(notes) }
            item { ToteTagsItem(tags) }
            item {
                with(
                    ToteEditorPhotosItem(
                        photos, model, selectedPhotos, busy, scope, detailed, wholeTote, analyzing, importing,
                        context, takePhoto, permission, picker, suggestions,
                    ),
                ) { Content() }
            }
            suggestions.value?.let { found ->
                item {
                    SectionHeading("Suggestions", "${found.candidates.size}")
                    found.candidates.forEach { candidate ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(candidate.text, style = MaterialTheme.typography.bodyLarge)
                                Text(candidate.source, color = Muted, fontSize = 12.sp)
                            }
                            // Each added suggestion becomes a new line of the contents.
                            TextButton({
                                contents.value = if (contents.value.isEmpty()) candidate.text else contents.value + "\n" + candidate.text
                            }) { Text("Add") }
                        }
                    }
                    found.notes.forEach { Text(it, color = Muted, fontSize = 12.sp) }
                }
            }
        }
        ToteSaveButton(
            busy, onSave, name, locationId, contents, notes, photos, tags, initial, locationLabel.value, importing, analyzing,
        )
    }
    if (choosingLocation.value) {
        LocationsDialog(model, { choosingLocation.value = false }) { location ->
            locationId.value = location?.id
            locationLabel.value = location?.label.orEmpty()
        }
    }
}
