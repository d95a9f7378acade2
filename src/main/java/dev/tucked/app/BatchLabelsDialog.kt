package dev.tucked.app

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BatchLabelsDialog(vm: ToteViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    // Its coroutines write UI state after IO work, so they resume on the main thread, as on a phone,
    // whatever dispatcher the host gives composition effects.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val labelCount = rememberSaveable { mutableIntStateOf(24) }
    // The format is stored by enum name so it can be saved. valueOf throws on any name that isn't
    // a constant, and only constant names are assigned here.
    val formatName = rememberSaveable { mutableStateOf(LabelFormat.THERMAL_4X6.name) }
    val format = LabelFormat.valueOf(formatName.value)
    var labelIds by rememberSaveable(
        // Keep only the label IDs as a plain list so they survive recreation; the batch is rebuilt from them.
        stateSaver = listSaver(save = { it }, restore = { it }),
    ) { mutableStateOf(emptyList<String>()) }
    val pdfPath = rememberSaveable { mutableStateOf<String?>(null) }
    // This is deliberately not saveable. After recreation the coroutine that set it is gone with
    // the old composition, so it must start false.
    val busy = remember { mutableStateOf(false) }
    val showPrinterSetup = rememberSaveable { mutableStateOf(false) }
    // A null batch means no labels yet, and it selects between the setup view and the ready view.
    val batch = remember(labelIds) {
        labelIds.takeIf { it.isNotEmpty() }?.let { LabelBatch(it.map(::BlankLabel)) }
    }

    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
    ) { destination ->
        destination ?: return@rememberLauncherForActivityResult
        scope.launch { savePdf(context, destination, batch ?: return@launch, format, pdfPath, busy, vm) }
    }

    AlertDialog(
        onDismissRequest = { if (!busy.value) onClose() },
        icon = { Icon(Icons.Default.Info, contentDescription = null) },
        title = { Text(if (batch == null) "Print QR labels" else "Labels ready", style = MaterialTheme.typography.headlineMedium) },
        text = {
            BatchLabelsDialogContent(showPrinterSetup, batch, labelCount, format, scope, context, pdfPath, vm, saveLauncher, formatName, busy)
        },
        confirmButton = {
            if (batch == null) Button(onClick = { busy.value = true; runCatching { labelIds = LabelBatch.generate(labelCount.intValue).labels.map { it.id } }.onFailure { vm.report(it.message ?: "Could not create labels.") }; busy.value = false }, enabled = !busy.value && labelCount.intValue in 1..96) { Text("Create labels") }
        },
        dismissButton = {
            TextButton(
                onClick = onClose,
                enabled = !busy.value,
            ) { Text("Close") }
        },
    )
    if (showPrinterSetup.value) {
        PrinterSetupDialog(
            onDismiss = { showPrinterSetup.value = false },
            onMessage = vm::report,
            onPrintPdf = if (batch != null && format == LabelFormat.THERMAL_4X6)
                { suspend { ensurePdf(context, batch, format, pdfPath) } } else null,
            subtitle = "Print ${batch?.labels?.size ?: 0} labels",
        )
    }
}

// Reuses the last generated sheet while it still exists on disk.
internal suspend fun ensurePdf(context: Context, batch: LabelBatch, format: LabelFormat, pdfPath: MutableState<String?>): File {
    // The cached sheet is reused only while its file still exists. Labels can't change once a
    // batch exists and a format switch clears pdfPath, so it always matches the current batch.
    pdfPath.value?.let { File(it).takeIf(File::isFile) }?.let { return it }
    return createLabelSheet(context, batch, format).also { pdfPath.value = it.absolutePath }
}
