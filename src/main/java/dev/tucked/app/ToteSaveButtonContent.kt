/*
 * Fills the save button's row. While saving, a small white spinner stands alone. Otherwise a check
 * icon, a 10dp gap and the label sit side by side.
 */
package dev.tucked.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ToteSaveButtonContent(
    saving: Boolean,
) {
    // The spinner replaces the icon and label entirely, so the text is hidden until saving becomes
    // false.
    if (saving) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        // The icon has no content description; the label text beside it names the action.
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = null,
        )
        Spacer(
            modifier = Modifier.width(10.dp),
        )
        Text(
            text = "Save tote",
        )
    }
}
