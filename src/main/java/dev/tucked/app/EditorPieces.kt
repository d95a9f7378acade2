package dev.tucked.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun EditorField(
    label: String,
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    minLines: Int = 1,
    singleLine: Boolean = false,
    supporting: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        supportingText = supporting?.let { { Text(it) } },
        singleLine = singleLine,
        minLines = minLines,
        shape = RoundedCornerShape(14.dp),
    )
}

@Composable
fun SectionHeading(title: String, trailing: String? = null) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        trailing?.let { Text(it, color = Muted, fontSize = 12.sp) }
    }
}

@Composable
fun StatPill(icon: ImageVector, text: String) {
    Surface(shape = RoundedCornerShape(50), color = Sage) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(16.dp), tint = Forest)
            Spacer(Modifier.width(6.dp))
            Text(text, color = Forest, fontSize = 13.sp)
        }
    }
}

@Composable
fun RowScope.TakePhotoContent() {
    Icon(Icons.Rounded.PhotoCamera, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Take photo")
}

@Composable
fun RowScope.ChooseFromLibraryContent() {
    Icon(Icons.Rounded.PhotoLibrary, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Choose photos")
}

@Composable
fun QuickLabel() = Text("Quick")

@Composable
fun DetailedLabel() = Text("Detailed")

@Composable
fun WholeToteLabel() = Text("Whole tote")

@Composable
fun PartialToteLabel() = Text("Items")
