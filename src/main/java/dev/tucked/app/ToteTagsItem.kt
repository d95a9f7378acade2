/*
 * Binds the comma-separated search tags to an editor field, keeping at most the first 2400
 * characters of each edit; the text is only split into separate tags when the tote is saved.
 */
package dev.tucked.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
internal fun LazyItemScope.ToteTagsItem(
    tagsState: MutableState<String>,
) {
    var tags by tagsState
    EditorField(
        label = "Search tags",
        placeholder = "e.g. Christmas, winter, decorations",
        value = tags,
        onValueChange = { tags = it.take(2400) },
        supporting = "Separate tags with commas.",
    )
}
