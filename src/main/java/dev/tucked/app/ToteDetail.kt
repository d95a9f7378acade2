package dev.tucked.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun ToteDetail(
    tote: Tote,
    model: ToteViewModel,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onAddPhoto: () -> Unit,
    onDelete: () -> Unit,
) {
    val showDeleteDialog = remember { mutableStateOf(false) }
    val showLabel = remember { mutableStateOf(false) }
    val photo = remember { mutableStateOf<String?>(null) }
    BackHandler(onBack = onBack)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ToteDetailActions(onBack, showDeleteDialog, onEdit) }
        item {
            Text(tote.name, style = MaterialTheme.typography.headlineMedium)
            Text("${tote.code} · ${tote.labelCode}", color = Muted)
        }
        item {
            SectionHeading("Location")
            Text(tote.location.ifBlank { "Unassigned" }, color = Muted)
        }
        item {
            SectionHeading("Contents", "${tote.items.size} items")
            tote.items.forEach { Text(it, style = MaterialTheme.typography.bodyLarge) }
        }
        item {
            SectionHeading("Tags")
            Text(tote.tags.joinToString(", "), color = Muted)
        }
        item { ToteNotesSection(tote) }
        item {
            SectionHeading("Photos", "${tote.photos.size} / 12")
            LazyRow(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(tote.photos, key = { it }) { name ->
                    AsyncImage(
                        model = model.photo(name),
                        contentDescription = "Photo from ${tote.name}",
                        modifier = Modifier.size(108.dp).clip(RoundedCornerShape(16.dp)).clickable { photo.value = name },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        photo.value?.let { name -> item { ToteDetailPhoto(photo, model, name, tote) } }
        item {
            OutlinedButton(onClick = { showLabel.value = true }) {
                Icon(Icons.Rounded.QrCode, null)
                Text("Label", Modifier.padding(start = 8.dp))
            }
        }
        item { ToteDeleteButton(showDeleteDialog) }
    }
    if (showLabel.value) {
        ToteLabelDialog(tote, model, onLinkLabel = onAddPhoto, onDismiss = { showLabel.value = false })
    }
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            confirmButton = {
                TextButton({ showDeleteDialog.value = false; onDelete() }) { Text("Delete") }
            },
            dismissButton = { TextButton({ showDeleteDialog.value = false }) { Text("Cancel") } },
            title = { Text("Delete ${tote.name}?") },
            text = { Text("This cannot be undone.") },
        )
    }
}
