package dev.tucked.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts LabelDialog for a tote: builds the label PDF and its preview again whenever the printed
 * tote changes, and holds the state the dialog reads and writes.
 */
@Composable
fun ToteLabelDialog(tote: Tote, vm: ToteViewModel, onLinkLabel: () -> Unit, onDismiss: () -> Unit) {
  val context = LocalContext.current
  // Its coroutines and the preview effect below write UI state after IO work, so they resume on the
  // main thread, as on a phone, whatever dispatcher the host gives composition effects.
  val scope = rememberCoroutineScope { Dispatchers.Main }
  val preview = remember { mutableStateOf<Pair<File, Bitmap>?>(null) }
  val busy = remember { mutableStateOf(false) }
  val useGenerated = remember { mutableStateOf(false) }
  val showPrinterSetup = remember { mutableStateOf(false) }
  // The generated choice prints the tote's own QR instead of its linked physical label.
  val printable = if (useGenerated.value) tote.copy(labelValue = null) else tote
  LaunchedEffect(printable) {
    withContext(Dispatchers.Main) {
      preview.value = null
      runCatching { createToteLabel(context, printable).let { it to labelPreview(it) } }
        .onSuccess { preview.value = it }
        .onFailure { if (it !is CancellationException) vm.report("Couldn't prepare the label. Please try again.") }
    }
  }
  val savePdf = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
    if (uri != null) scope.launch { savePdfToUri(busy, context, printable, preview, uri, vm) }
  }
  LabelDialog(tote, printable, vm, preview, busy, useGenerated, showPrinterSetup, savePdf, onLinkLabel, onDismiss)
  if (showPrinterSetup.value) {
    PrinterSetupDialog(
      onDismiss = { showPrinterSetup.value = false },
      onMessage = vm::report,
      onPrintPdf = { preview.value?.first ?: createToteLabel(context, printable) },
      subtitle = "4 x 6 label for ${printable.name}",
    )
  }
}

/**
 * Shows the label preview and its actions. All state is hoisted: this dialog only writes busy,
 * useGenerated and showPrinterSetup, and reads preview.
 */
@Composable
private fun LabelDialog(
  tote: Tote,
  printable: Tote,
  vm: ToteViewModel,
  preview: State<Pair<File, Bitmap>?>,
  busy: MutableState<Boolean>,
  useGenerated: MutableState<Boolean>,
  showPrinterSetup: MutableState<Boolean>,
  savePdf: ManagedActivityResultLauncher<String, Uri?>,
  onLinkLabel: () -> Unit,
  onDismiss: () -> Unit,
) {
  val context = LocalContext.current
  // Its coroutines write UI state after IO work, so they resume on the main thread, as on a phone,
  // whatever dispatcher the host gives composition effects.
  val scope = rememberCoroutineScope { Dispatchers.Main }
  // Frees the preview bitmap once it is replaced or the dialog leaves the composition.
  val bitmap = preview.value?.second
  // Keyed on the bitmap instance, so a new preview disposes the previous effect and recycles only
  // the old bitmap. A null bitmap makes dispose a no-op.
  DisposableEffect(bitmap) { BitmapDisposable(bitmap) }
  // usePlatformDefaultWidth = false lets the dialog span the screen minus the 12dp padding, giving
  // the preview more width.
  AlertDialog(
    onDismissRequest = onDismiss,
    properties = DialogProperties(usePlatformDefaultWidth = false),
    modifier = Modifier.padding(12.dp),
    confirmButton = { ShareLabelButton(scope, context, printable, preview, vm, busy) },
    dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    title = {
      Text("4 \u2033 x 6 \u2033 label")
    },
    text = {
      Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        TextButton(onClick = { showPrinterSetup.value = true }) { Text("Printer") }
        // Photo / generated toggle, only shown when the tote has a label value.
        if (tote.labelValue != null) {
          Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both chips write the same flag, so exactly one is selected at any time.
            FilterChip(selected = !useGenerated.value, onClick = { useGenerated.value = false }, label = { Text("Photo") })
            FilterChip(selected = useGenerated.value, onClick = { useGenerated.value = true }, label = { Text("Typecheck") })
          }
        }
        // A fixed 180dp box holds the spinner until a preview exists. The preview is then drawn at
        // width:height 4:6, e.g. 300dp wide gives 450dp tall.
        if (preview.value == null) {
          Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
          }
        } else {
          // Label preview at 4:6.
          Image(
            bitmap = preview.value!!.second.asImageBitmap(),
            contentDescription = "4 x 6 label with photo, contents and QR for ${printable.labelCode}",
            modifier = Modifier
              .fillMaxWidth()
              .aspectRatio(4f / 6f)
              .background(Color.White),
          )
        }
        Text(
          "Name, cover photo, location and contents. The QR stays the same when you update your tote.",
          modifier = Modifier.padding(top = 12.dp),
          color = Muted,
          style = MaterialTheme.typography.bodyMedium,
        )
        Button(onClick = { showPrinterSetup.value = true }, enabled = !busy.value && preview.value != null, modifier = Modifier.fillMaxWidth()) {
          Text("Print")
        }
        // The suggested name follows the label code, e.g. "ABC" gives "toterecall-ABC.pdf".
        OutlinedButton(onClick = { savePdf.launch("toterecall-${printable.labelCode}.pdf") }, enabled = !busy.value && preview.value != null, modifier = Modifier.fillMaxWidth()) {
          Text("Save PDF")
        }
        OutlinedButton(onClick = { scope.launch { printLabelAndReport(busy, context, printable, vm) } }, enabled = !busy.value && preview.value != null, modifier = Modifier.fillMaxWidth()) {
          Text("System print")
        }
        OutlinedButton(
          onClick = {
            scope.launch {
              // busy disables the Print, Save PDF, open and scan buttons while the PDF opens.
              // A failure is reported, and finally re-enables them even if openLabelPdf throws.
              busy.value = true
              try {
                vm.openLabelPdf(context, printable)
              } catch (failure: Exception) {
                if (failure !is CancellationException) vm.report("Couldn't open the label. Please try again.")
              } finally {
                busy.value = false
              }
            }
          },
          enabled = !busy.value && preview.value != null,
          modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        ) {
          Text("Open in Adobe Acrobat")
        }
        // Unlike the other actions, this ignores preview, so it works while the preview is still
        // loading.
        TextButton(onClick = onLinkLabel, enabled = !busy.value) { Text("Have a physical Tucked label? Scan its QR") }
      }
    },
  )
}
