/*
 * Shows the analyze button's row: a small spinner while analysis runs, otherwise a sparkle icon,
 * then a spacer and a label.
 */
package dev.tucked.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable fun RowScope.AnalyzeButtonContent(analyzing: MutableState<Boolean>, detailed: MutableState<Boolean>) {
    when { analyzing.value -> CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        else -> Icon(Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp)) }
    Spacer(Modifier.width(8.dp))
    // The running state is checked first, so the busy label shows whatever detailed holds; only
    // when idle does detailed choose between the two labels.
    Text(if (analyzing.value) "Looking at your photos…" else if (detailed.value) "Find detailed suggestions" else "Find quick suggestions")
}
