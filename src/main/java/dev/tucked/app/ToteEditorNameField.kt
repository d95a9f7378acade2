package dev.tucked.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Tote names are capped at 80 characters.
@Composable
        internal fun ToteEditorNameField(
            name: MutableState<String>
        ) = EditorField(
            "Tote name",
            "e.g. Christmas decorations",
            name.value,
            { name.value = it.take(80) },
            singleLine = true,
        )
