/*
 * Shows a Share button that launches a coroutine to set the shared busy flag, share the tote with
 * its rendered preview file, report any failure through the view model and then clear the flag.
 * Reading preview inside the launched coroutine uses its value at click time.
 */
package dev.tucked.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ShareLabelButton(
    scope: CoroutineScope,
    context: Context,
    printable: Tote,
    preview: State<Pair<File, Bitmap>?>,
    vm: ToteViewModel,
    busy: MutableState<Boolean>,
) {
    // While sharing or printing sets busy, or before a preview exists, the button stays disabled.
    val enabled: Boolean = !busy.value && (preview.value != null)
    // Shares the rendered preview file, if there is one.
    val onClick: () -> Unit =
        remember(scope, context, printable, preview, vm) {
            {
                scope.launch {
                    busy.value = true
                    runCatching {
                        // Preview may become null after enabling, so a null file can be passed.
                        shareLabel(context, printable, preview.value?.first)
                    }.onFailure {
                        vm.report("Couldn't share the label. Please try again.")
                    }
                    // Runs after either outcome, because runCatching keeps a failure from skipping
                    // it.
                    busy.value = false
                }
            }
        }

    TextButton(onClick = onClick, enabled = enabled) { Text("Share") }
}
