/*
 * Lays out the detail screen's action row, with back on the left and delete and edit at the right
 * edge. Back and edit call the callbacks passed in. Delete only raises the shared dialog flag, the
 * same way the standalone delete button does.
 */
package dev.tucked.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.ToteDetailActions(
    onBack: () -> Unit,
    showDeleteDialog: MutableState<Boolean>,
    onEdit: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, "Back") }
        // This weighted spacer takes all leftover width. That is what pushes delete and edit to
        // the far end, even though the row uses Arrangement.Start.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = { showDeleteDialog.value = true }) {
            Icon(Icons.Outlined.Delete, "Delete")
        }
        TextButton(onClick = onEdit) { Text("Edit") }
    }
}
