/*
 * Draws the top row of the home list, with a rounded coloured surface, the app title, an account
 * icon and a Privacy link. Both taps go straight to the callbacks given at construction, so
 * whoever builds the header decides what they open. The class holds no state of its own.
 */
package dev.tucked.app

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ToteHomeHeader(
  private val onAccount: () -> Unit,
  private val onAbout: () -> Unit,
) {
  @Composable
  fun LazyItemScope.Content() {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Surface(
        shape = RoundedCornerShape(12.dp),
        color = Forest,
        content = {},
      )
      // A weight of 1f gives the title all the width left over, which pushes the account icon and
      // the Privacy link to the row's end.
      Text(
        "ToteRecall",
        Modifier.padding(start = 10.dp).weight(1f),
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.7).sp,
      )
      IconButton(onClick = onAccount) {
        // The icon has no visible label, so "Account" is its content description for accessibility
        // services.
        Icon(Icons.Rounded.AccountCircle, "Account")
      }
      TextButton(onClick = onAbout, contentPadding = PaddingValues(horizontal = 10.dp)) {
        Text("Privacy", color = Forest)
      }
    }
  }
}
