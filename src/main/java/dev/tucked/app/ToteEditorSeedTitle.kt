/*
 * Renders the fixed "Tote details" heading in the theme's headline medium style.
 */
package dev.tucked.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
        internal fun ToteEditorSeedTitle() = Text(
            "Tote details",
            style = MaterialTheme.typography.headlineMedium,
        )
