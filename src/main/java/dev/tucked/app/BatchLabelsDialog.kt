package dev.tucked.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatchLabelsDialog(vm: ToteViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var labelSize by rememberSaveable { mutableIntStateOf(24) }
    // The format is stored by enum name so it can be saved. valueOf throws on any name that isn't
    // a constant, and only constant names are assigned here.
    var formatName by rememberSaveable { mutableStateOf(LabelFormat.THERMAL_4X6.name) }
    val format = LabelFormat.valueOf(formatName)
    var labelTexts by rememberSaveable(
        // Keep only the label IDs as a plain list so they survive recreation; the batch is rebuilt from them.
        stateSaver = listSaver(save = { it }, restore = { it }),
    ) { mutableStateOf(emptyList<String>()) }
    var pdfPath by rememberSaveable { mutableStateOf<String?>(null) }
    // This is deliberately not saveable. After recreation the coroutine that set it is gone with
    // the old composition, so it must start false.
    var busy by remember { mutableStateOf(false) }
    var showPrompt by rememberSaveable { mutableStateOf(false) }
    // A null batch means no labels yet, and it selects between the setup view and the ready view.
    val batch = remember(labelTexts) {
        labelTexts.takeIf { it.isNotEmpty() }?.let { LabelBatch(it.map(::BlankLabel)) }
    }

    // Reuses the last generated sheet while it still exists on disk.
    suspend fun ensurePdf(): File {
        // The cached sheet is reused only while its file still exists. Labels and format can't
        // change once a batch exists, so it always matches the current batch. requireNotNull
        // throws without a batch, but both callers are reachable only when one exists.
        pdfPath?.let { File(it).takeIf(File::isFile) }?.let { return it }
        return createLabelSheet(context, requireNotNull(batch), format).also { pdfPath = it.absolutePath }
    }

    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
    ) { destination ->
        destination ?: return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            runCatching {
                val sheet = ensurePdf()
                // A null stream from the resolver becomes an exception here, so it is reported as
                // a failed save rather than crashing.
                context.contentResolver.openOutputStream(destination)!!.use { output ->
                    sheet.inputStream().use { it.copyTo(output) }
                }
                vm.report("Label sheet saved.")
            }.onFailure { vm.report("PDF save failed: ${it.message ?: "unknown error"}") }
            // This runs after both success and failure because runCatching absorbs the exception,
            // so the buttons always re-enable.
            busy = false
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        icon = { Icon(Icons.Default.Info, contentDescription = null) },
        title = { Text(if (batch == null) "Print QR labels" else "Labels ready", style = MaterialTheme.typography.headlineMedium) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (batch == null) {
                    Text("Create a sheet of unassigned QR labels to attach before totes exist.")
                    Text("Labels", style = MaterialTheme.typography.labelLarge)
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        // The count passed to itemShape must equal the number of presets.
                        listOf(12, 24, 36, 48).forEachIndexed { index, preset ->
                            SegmentedButton(
                                selected = labelSize == preset,
                                onClick = { labelSize = preset },
                                shape = SegmentedButtonDefaults.itemShape(index, 4),
                                enabled = !busy,
                            ) { Text("$preset") }
                        }
                    }
                    OutlinedTextField(
                        value = labelSize.toString(),
                        onValueChange = { labelSize = it.toIntOrNull()?.coerceIn(1, 96) ?: return@OutlinedTextField },
                        label = { Text("Number of labels") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("Label format", style = MaterialTheme.typography.labelLarge)
                    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                        SegmentedButton(selected = format == LabelFormat.THERMAL_4X6, onClick = { formatName = LabelFormat.THERMAL_4X6.name }, shape = SegmentedButtonDefaults.itemShape(0, 2), enabled = !busy) { Text("4×6 QR") }
                        SegmentedButton(selected = format == LabelFormat.A4_SHEET, onClick = { formatName = LabelFormat.A4_SHEET.name }, shape = SegmentedButtonDefaults.itemShape(1, 2), enabled = !busy) { Text("A4 QR + ID") }
                    }
                    if (format == LabelFormat.THERMAL_4X6) Text("One image per 4×6 page for Niimbot thermal rolls.") else Text("Three labels with text IDs per A4 page for sticker sheets.")
                } else {
                    Text("Your ${batch.labels.size} tote IDs are reserved. Print or save the sheet below; IDs are randomly generated and safe to attach in either order.")
                    Text(
                        "Labels: $labelSize",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        "Format: ${if (format == LabelFormat.THERMAL_4X6) "4×6 QR" else "A4 QR + ID"}",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Only the first six IDs are listed, e.g. 24 labels shows six and "…and 18
                    // more".
                    batch.labels.take(6).forEach { Text(it.qrValue, color = MaterialTheme.colorScheme.primary) }
                    if (batch.labels.size > 6) Text("…and ${batch.labels.size - 6} more")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (format == LabelFormat.THERMAL_4X6) {
                            Button(
                                onClick = { showPrompt = true },
                                enabled = !busy,
                            ) { Text("Print thermal QR labels") }
                            Spacer(Modifier.width(8.dp))
                        }
                        Button(
                            onClick = { saveLauncher.launch("tucked-label-sheet.pdf") },
                            enabled = !busy,
                        ) { Text("Save PDF") }
                    }
                }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            if (batch == null) Button(onClick = { busy = true; runCatching { labelTexts = createLabelBatch(labelSize).labels.map { it.qrValue } }.onFailure { vm.report(it.message ?: "Could not create labels.") }; busy = false }, enabled = !busy && labelSize in 1..96) { Text("Create labels") }
        },
        dismissButton = {
            TextButton(
                onClick = onClose,
                enabled = !busy,
            ) { Text("Close") }
        },
    )
    if (showPrompt) {
        PrinterSetupDialog(
            onDismiss = { showPrompt = false },
            onMessage = vm::report,
            onPrintPdf = if (batch != null && format == LabelFormat.THERMAL_4X6)
                { suspend { ensurePdf() } } else null,
            subtitle = "Print ${batch?.labels?.size ?: 0} labels",
        )
    }
}
