/*
 * Renders a centred list item for an empty search result, with an icon, two lines of text and a
 * reset button. The caller owns the query and location states. This class only writes them back to
 * their defaults, so any screen reading them recomposes with the search cleared.
 */
package dev.tucked.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ToteHomeEmptyState(
  private val query: MutableState<String>,
  private val location: MutableState<String?>,
) {
  @Composable
  fun LazyItemScope.Content() {
    Column(
      Modifier.fillMaxWidth().padding(vertical = 40.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Top,
    ) {
      // The icon is decorative, so its content description is null and screen readers skip it.
      Icon(Icons.Rounded.SearchOff, null, Modifier.size(40.dp), tint = Muted)
      Text("No totes found", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
      Text(
        "Try an item, a tote name, or another place.",
        Modifier.padding(top = 6.dp),
        color = Muted,
      )
      // Both filters reset in one tap: the query becomes an empty string and the location goes
      // back to null.
      TextButton(onClick = {
        query.value = ""
        location.value = null
      }) {
        Text("Reset search", color = Forest)
      }
    }
  }
}
