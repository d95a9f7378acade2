/*
 * Draws a location heading and an outlined button. Tapping the button sets choosingLocation to
 * true and does nothing else.
 */
package dev.tucked.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
        internal fun ToteEditorLocation(
            saving: Boolean,
            choosingLocation: MutableState<Boolean>,
            locationLabel: String
        ) {
            Text("Location", style = MaterialTheme.typography.titleMedium)
            // The button is disabled while saving is true, so the flag cannot be raised during a
            // save.
            OutlinedButton(
                onClick = { choosingLocation.value = true },
                enabled = !saving,
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            ) {
                // With a null content description, accessibility services do not announce the
                // icon, and the button text carries the meaning.
                Icon(Icons.Rounded.Place, null, Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                // A label that is blank or only whitespace falls back to the prompt, so "  " shows
                // "Choose or add a location".
                Text(locationLabel.ifBlank { "Choose or add a location" })
            }
        }
