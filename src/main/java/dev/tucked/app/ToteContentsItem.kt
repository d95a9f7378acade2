/*
 * Binds the tote's contents text to a field of at least five lines, keeping only the first 40200
 * characters of each edit.
 */
package dev.tucked.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
internal fun LazyItemScope.ToteContentsItem(
    contentsState: MutableState<String>,
) {
    var contents by contentsState
    // Each line is one item: the save button splits this text with lines(), so blank lines become
    // empty items.
    EditorField(
        label = "What's inside?",
        placeholder = "String lights\nTree ornaments\nGift bags",
        value = contents,
        onValueChange = { contents = it.take(40200) },
        minLines = 5,
        supporting = "One item per line. You can search these later.",
    )
}
