/*
 * Binds the tote's notes to an editor field of at least three lines; each edit keeps only the
 * first 4000 characters, so longer pasted text is cut off.
 */
package dev.tucked.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
internal fun LazyItemScope.ToteNotesItem(
    notesState: MutableState<String>,
) {
    var notes by notesState
    EditorField(
        label = "Notes",
        placeholder = "e.g. Fragile ornaments are wrapped in the red towel.",
        value = notes,
        onValueChange = { notes = it.take(4000) },
        minLines = 3,
    )
}
