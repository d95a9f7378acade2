/*
 * Renders a Notes heading followed by the tote's notes in muted body text.
 */
package dev.tucked.app

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.ToteNotesSection(tote: Tote) {
    SectionHeading("Notes")
    // The top padding separates the notes from the heading drawn just above them.
    Text(
        tote.notes,
        color = Muted,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.padding(top = 12.dp),
    )
}
