/*
 * Draws a red text button that only sets the shared flag that opens the delete confirmation.
 * Whatever dialog reads that state does the actual deletion.
 */
package dev.tucked.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.ToteDeleteButton(showDeleteDialog: MutableState<Boolean>) {
    TextButton(
        onClick = { showDeleteDialog.value = true },
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) {
        Text("Delete tote")
    }
}
