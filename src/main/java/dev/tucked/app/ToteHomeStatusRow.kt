/*
 * Shows a one-line status above the tote list, driven by the view model's offline and busy flags,
 * with a Refresh button that calls the view model's reload.
 */
package dev.tucked.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

internal class ToteHomeStatusRow(
  private val vm: ToteViewModel,
) {
  @Composable
  fun LazyItemScope.Content() {
    // Collection pauses while the lifecycle is below started, and each new state value recomposes
    // this row.
    val state by vm.state.collectAsStateWithLifecycle()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
        if (state.offline) "Saved copy · refresh to reconnect" else "Shared inventory",
        Modifier.weight(1f),
        color = Muted,
        fontSize = 12.sp,
      )
      // The button is disabled while state.busy is true, so taps don't call reload again until the
      // flag clears.
      TextButton(onClick = { vm.reload() }, enabled = !state.busy) { Text("Refresh", fontSize = 12.sp, color = Forest) }
    }
  }
}
