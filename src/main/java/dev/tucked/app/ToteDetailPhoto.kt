/*
 * Shows one tote photo at full width under a close button that sets the shared photo state to
 * null.
 */
package dev.tucked.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
        internal fun ToteDetailPhoto(
            photo: MutableState<String?>,
            vm: ToteViewModel,
            name: String,
            tote: Tote
        ) {
            Column {
                // The button is aligned to the end of the column. Writing null to photo is the
                // only way this view dismisses itself.
                IconButton(onClick = { photo.value = null }, modifier = Modifier.align(Alignment.End)) {
                    Icon(Icons.Rounded.Close, "Close")
                }
                // The image source comes from vm.photo(name), not from the photo state. Fit
                // scaling keeps the whole picture visible within at most 500 dp of height.
                AsyncImage(
                    model = vm.photo(name),
                    contentDescription = "Photo from ${tote.name}",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 500.dp),
                )
            }
        }
