/*
 * Shows a label dialog body in two phases, chosen by whether a batch exists yet. The caller owns
 * all the state: this code writes count, formatName, pdfPath, busy and showPrinterSetup, and the
 * caller turns them back into the parameters on the next recomposition. The busy flag disables
 * every chip, field and button while sharing runs, and it shows a progress bar.
 */
package dev.tucked.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.Image
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Before a batch is generated this picks the label count and format; afterwards it offers
// printing, the PDF and the system print dialog for the generated labels.
@Composable
internal fun BatchLabelsDialogContent(
    showPrinterSetup: MutableState<Boolean>,
    batch: LabelBatch?,
    count: MutableIntState,
    format: LabelFormat,
    scope: CoroutineScope,
    context: Context,
    pdfPath: MutableState<String?>,
    vm: ToteViewModel,
    savePdf: ManagedActivityResultLauncher<String, Uri?>,
    formatName: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // verticalScroll lets the body scroll when it is taller than the space the dialog gives it.
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // This only sets the flag; whatever reads showPrinterSetup shows the setup.
        TextButton(onClick = { showPrinterSetup.value = true }) { Text("Label printer setup") }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The format chips appear in both phases. Each chip is highlighted by comparing
            // against the format parameter, so the highlight moves only after the caller turns the
            // new formatName into a new format.
            LabelFormat.entries.forEach { choice ->
                FilterChip(
                    selected = choice == format,
                    // Switching format invalidates any PDF already generated.
                    onClick = { formatName.value = choice.name; pdfPath.value = null },
                    label = { Text(choice.title) },
                    enabled = !busy.value,
                )
            }
        }
        // A null batch means no labels have been generated, so the count picker is shown.
        if (batch == null) {
            Text("Print a stack of unique QR labels. Stick one on a tote, then scan it to add photos, contents, and a location.")
            Text("How many labels?", style = MaterialTheme.typography.titleMedium)
            FilterChip(
                selected = count.value == 1,
                onClick = { count.intValue = 1 },
                label = { Text("1") },
                enabled = !busy.value,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A chip is selected only on an exact match. A typed custom count such as 30
                // highlights no chip, and 1 is offered by its own chip above.
                listOf(12, 24, 48, 96).forEach { choice ->
                    FilterChip(
                        selected = count.value == choice,
                        onClick = { count.intValue = choice },
                        label = { Text(choice.toString()) },
                        enabled = !busy.value,
                    )
                }
            }
            // Non-numeric input, including an emptied field, returns early and leaves count
            // unchanged, so the old number reappears. Numbers are clamped to 1..96: "200" becomes
            // 96 and "0" becomes 1.
            OutlinedTextField(
                value = count.intValue.toString(),
                onValueChange = { count.intValue = it.toIntOrNull()?.coerceIn(1, 96) ?: return@OutlinedTextField },
                label = { Text("Number of labels") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            )
            // Only THERMAL_4X6 gets the 4 x 6 wording; every other format is described as Letter
            // sheets.
            Text(
                if (format == LabelFormat.THERMAL_4X6) "4 x 6 labels - one QR per label" else "Letter sheets - 12 labels per page",
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                if (format == LabelFormat.THERMAL_4X6) "Print at actual size (100%)." else "Use plain paper or full-sheet adhesive and cut along the guides.",
                color = Muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // The key is the first label's id, so the QR bitmap is rebuilt only for a different
            // batch, not on every recomposition. This requires a non-empty labels list, since
            // first() throws on an empty one.
            val firstLabel = remember(batch.labels.first().id) {
                qrBitmap(
                    batch.labels.first().value,
                ).asImageBitmap()
            }
            Image(
                firstLabel,
                contentDescription = "First blank QR label",
                Modifier
                    .fillMaxWidth()
                    .height(130.dp),
            )
            // The thermal format reports only the label count, while Letter formats add the page
            // count that pageCount gives for this format.
            Text(
                if (format == LabelFormat.THERMAL_4X6) {
                    "${batch.labels.size} labels / 4 x 6 in"
                } else {
                    "${batch.labels.size} unique labels / ${
                        batch.pageCount(format)
                    } Letter pages"
                },
                style = MaterialTheme.typography.titleMedium,
            )
            Text("Scan an unused label to fill in the tote details. Scanning it again will open that tote.", style = MaterialTheme.typography.bodyMedium)
            // Printing directly is offered only for thermal labels, and it goes through the
            // printer setup flag, the same as the top button.
            if (format == LabelFormat.THERMAL_4X6) {
                Button(
                    onClick = { showPrinterSetup.value = true },
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) { Text("Print labels") }
            }
            OutlinedButton(onClick = {
                scope.launch {
                    // busy is raised before the share starts, and the finally block lowers it on
                    // success, failure or cancellation, so the controls always re-enable.
                    busy.value = true
                    try {
                        // pdfPath is only replaced when shareLabelDocument returns; if it throws,
                        // the previous value stays.
                        pdfPath.value = shareLabelDocument(context, batch, format)
                    } catch (failure: Exception) {
                        // A cancelled coroutine is not reported to the user; any other exception
                        // shows a retry message through vm.report.
                        if (failure !is CancellationException) vm.report("Couldn't share the labels. Please try again.")
                    } finally {
                        busy.value = false
                    }
                }
            }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Share PDF") }
            // The button only proposes a file name; for 24 labels it reads
            // toterecall-24-<fileTag>-labels.pdf. The chosen Uri comes back through the launcher's
            // result callback.
            OutlinedButton(onClick = { savePdf.launch("toterecall-${batch.labels.size}-${format.fileTag}-labels.pdf") }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Save PDF") }
            // printLabelSheet runs on the click itself without setting busy, and any exception it
            // throws is turned into a message instead of escaping.
            OutlinedButton(onClick = {
                runCatching { printLabelSheet(context, batch, format) }
                    .onFailure { vm.report("Couldn't open system printing. Try sending the PDF to your printer app.") }
            }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text("Open print dialog") }
        }
        // The indicator sits at the bottom of the column and appears only while busy is true.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
