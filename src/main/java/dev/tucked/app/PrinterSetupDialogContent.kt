/*
 * Shows a Compose dialog for setting up a Bluetooth label printer and sends every user action to a
 * shared PrinterController, whose state flow drives what the dialog shows. PrinterSetupDialog
 * collects that state and a separate diagnostics status, creates the permission and
 * Bluetooth-enable launchers, and passes everything to PrinterSetupDialogContent. The content
 * walks a chain of gates (adapter present, permission granted, Bluetooth on) and shows only the
 * first unmet step, or else the connect and print actions. Both launchers and the dialog's own
 * start call printer.refresh(), so state comes from the controller and not from launcher results.
 * Leaving the dialog stops any scan.
 */
package dev.tucked.app

import android.bluetooth.BluetoothAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * onPrintPdf is optional: when it is null, no print button appears even while connected. subtitle
 * becomes the print button's text.
 */
@Composable
fun PrinterSetupDialog(onDismiss: () -> Unit, onMessage: (String) -> Unit, onPrintPdf: (suspend () -> File)?, subtitle: String) {
    val context = LocalContext.current
    // remember keeps one controller handle across recompositions instead of calling
    // PrinterController.get on every frame.
    val printer = remember { PrinterController.get(context) }
    val printerState = printer.state.collectAsState()
    // The diagnostics status comes from its own flow, separate from printer.state, so it updates
    // on its own schedule.
    val diagnosticStatus = PrinterDiagnostics.get(context).status.collectAsState()
    // Both toggles use plain remember, so they reset to hidden whenever the dialog leaves
    // composition or the activity is recreated.
    val calibration = remember { mutableStateOf(false) }
    val help = remember { mutableStateOf(false) }
    // Each launcher ignores its result and calls refresh, so a denial or a cancelled enable prompt
    // simply leaves the same gate showing after the controller re-reads the real state.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { printer.refresh() }
    val enable = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { printer.refresh() }
    // Keyed on printer, this runs once while the dialog is shown. It refreshes on entry, and
    // onDispose stops scanning so discovery does not outlive the dialog.
    DisposableEffect(printer) {
        printer.refresh()
        onDispose { printer.stopScan() }
    }
    // Dismissing by tapping outside and the Close button both call onDismiss. Disposal then
    // triggers stopScan through the effect above.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text("Printer")
                Text(printerState.value.message, style = MaterialTheme.typography.bodyMedium)
            }
        },
        text = {
            PrinterSetupDialogContent(permission, printer, context, onMessage, enable, onPrintPdf, printerState, calibration, subtitle, diagnosticStatus, help)
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/**
 * Stateless apart from the passed-in states; every action is forwarded to the printer, the
 * launchers or onMessage.
 */
@Composable
private fun PrinterSetupDialogContent(
    permission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    printer: PrinterController,
    context: Context,
    onMessage: (String) -> Unit,
    enable: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pdf: (suspend () -> File)?,
    printerState: State<PrinterState>,
    calibration: MutableState<Boolean>,
    printLabel: String,
    diagnosticStatus: State<String>,
    help: MutableState<Boolean>
) {
    // Scrolling is needed because the gated buttons, device list and troubleshooting text can be
    // taller than the dialog.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "BEEPRT BY-480BT · 4 × 6 labels",
            style = MaterialTheme.typography.titleSmall
        )
        // The warning icon is tinted Clay, so it stands out on both the Peach and the Sage background.
        Surface(shape = MaterialTheme.shapes.medium, color = if (printerState.value.connected) Sage else Peach) {
            // The banner background is the only place where connection state changes the colour:
            // Sage when connected, Peach otherwise.
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Icon(Icons.Filled.Warning, null, Modifier.size(22.dp), tint = Clay)
                // The order of the when branches sets priority. For example, with connected=true
                // and busy=true it shows "Connected: name". With only savedName set, it shows
                // "Saved: name".
                Text(
                    when {
                        printerState.value.connected -> "Connected: ${printerState.value.connectedName}"
                        printerState.value.busy -> "Working"
                        printerState.value.reconnecting -> "Reconnecting"
                        printerState.value.savedName != null -> "Saved: ${printerState.value.savedName}"
                        else -> "Disconnected"
                    },
                    style = MaterialTheme.typography.titleSmall
                )
            }
        }
        // This only flips local UI state and does not talk to the printer.
        TextButton(onClick = { calibration.value = !calibration.value }) {
            Text(
                if (calibration.value) "Hide label guide" else "Help label size fits",
                color = Accent,
                maxLines = 1, softWrap = false
            )
        }
        if (calibration.value) {
            Surface(shape = MaterialTheme.shapes.medium, color = Sage) {
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(Icons.Filled.Info, null, Modifier.size(20.dp).padding(top = 2.dp), tint = Success)
                    Text(
                        "Measure from the top-left corner. A correctly sized label has a white margin and a 25 mm square test mark. Do not print on top of an existing label; use a blank label or the printer feed button.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        // Only the first failing condition is shown. With no adapter, the permission and enable
        // steps never appear, whatever their flags say.
        if (!printerState.value.supported) {
            Text("This device has no Bluetooth adapter. You can save labels as PDFs or use system printing.")
        } else if (!printerState.value.permitted) {
            Text(
                "Allow Nearby devices access to find and connect your printer. On Android 11 or earlier, discovery uses the Location permission.",
                style = MaterialTheme.typography.bodyMedium
            )
            // The set of permissions to request comes from the controller, so it can vary by
            // device. The result returns through the permission launcher, which refreshes state.
            Button(
                onClick = { permission.launch(printer.permissions) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Find printers") }
            // The package URI opens this app's own settings page, for when the system will no
            // longer show the permission prompt.
            TextButton(onClick = {
                context.openIntent(onMessage, Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")
                ))
            }) {
                Text("Open app settings", color = Accent,
                    maxLines = 1, softWrap = false)
            }
        } else if (!printerState.value.enabled) {
            // The system enable prompt is started for a result only so that the launcher's
            // callback can refresh afterwards.
            Button(
                onClick = { enable.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Enable Bluetooth") }
        } else {
            // This branch is reached only when the device is supported, permitted and enabled.
            if (printerState.value.connected) {
                // The lambda is passed to printer.print unchanged, so producing the PDF happens
                // inside the controller's work.
                pdf?.let {
                    Button(
                        onClick = { printer.print(it) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !printerState.value.busy
                    ) { Text(printLabel) }
                }
                // Each connected action is disabled while busy, so only one printer operation runs
                // at a time from this screen.
                OutlinedButton(
                    onClick = printer::nativeTest,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !printerState.value.busy
                ) { Text("Print native test label") }
                Text(
                    "Prints a small text and QR label to check the connection.",
                    style = MaterialTheme.typography.bodySmall
                )
                // Status checks use the same busy gate as printing and are not separately
                // rate-limited here.
                TextButton(
                    onClick = printer::checkStatus,
                    enabled = !printerState.value.busy
                ) { Text("Check printer status", maxLines = 1, softWrap = false) }
                TextButton(
                    onClick = { printer.disconnect() },
                    enabled = !printerState.value.busy
                ) { Text("Disconnect", maxLines = 1, softWrap = false) }
            } else {
                // The reconnect button appears only when a printer name has been saved. Its label
                // reads savedName again, which is non-null inside this let.
                printerState.value.savedName?.let {
                    Button(
                        onClick = printer::reconnect,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !printerState.value.busy
                    ) { Text("Reconnect ${printerState.value.savedName}", maxLines = 1, softWrap = false) }
                }
                // Scanning is also blocked while a scan is already running, so repeated taps do
                // not start overlapping discoveries.
                OutlinedButton(
                    onClick = printer::scan,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !printerState.value.busy && !printerState.value.scanning
                ) { Text("Find printers") }
                // One button is drawn per discovered device, labelled with its toString(). An
                // empty list simply shows no buttons.
                printerState.value.devices.forEach { device ->
                    OutlinedButton(
                        onClick = { printer.connect(device) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !printerState.value.busy
                    ) { Text(device.toString(), maxLines = 1) }
                }
            }
            // This button has no enabled gate, so it is the only way out of a busy state. For
            // example, when connected and busy, the Disconnect button above is disabled but this
            // one still works.
            if (printerState.value.busy) {
                TextButton(onClick = { printer.disconnect() }) { Text("Disconnect utility") }
            }
        }
        // The print confirmation sits outside the gate chain, so it stays visible even if
        // Bluetooth or permission state changes while it is pending.
        if (printerState.value.awaitingConfirmation) {
            Text("Did the label print?", style = MaterialTheme.typography.titleSmall)
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(onClick = { printer.confirmPrint(true) }) { Text("Yes") }
                OutlinedButton(onClick = { printer.confirmPrint(false) }) { Text("No") }
            }
        }
        // The status line always shows, in every gate state, including when there is no adapter.
        Text(
            diagnosticStatus.value,
            style = MaterialTheme.typography.bodySmall
        )
        // The copied text is the full diagnostics, not the shorter status line above; the
        // confirmation goes through onMessage because that is the only message channel here.
        TextButton(onClick = {
            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                ClipData.newPlainText("Printer diagnostics", printerState.value.diagnostics)
            )
            onMessage("Printer diagnostics copied.")
        }) { Text("Copy diagnostics", maxLines = 1, softWrap = false) }
        // Everything below the divider is static guidance and links that do not depend on printer
        // state.
        HorizontalDivider()
        Text(
            "1. Turn on the printer and load 4 × 6 thermal labels.\n" +
                "2. Tap Find printer, choose BY-480BT and accept Android's pairing prompt.\n" +
                "3. Print a Native test label and scan its QR. Your printer is remembered for next time.",
            style = MaterialTheme.typography.bodyMedium
        )
        // This works like the label-guide toggle: it is local state only and resets when the
        // dialog is recreated.
        TextButton(onClick = { help.value = !help.value }) {
            Text(
                if (help.value) "Hide troubleshooting" else "Show troubleshooting",
                color = Accent,
                maxLines = 1,
                softWrap = false
            )
        }
        // The troubleshooting links all go through openIntent, so a device without a matching
        // settings screen, browser or store app shows a message instead of crashing.
        if (help.value) {
            Text(
                "Keep the phone near the printer. Close OpenLabel and disconnect other phones before connecting here. Choose BY-480BT without the -LE suffix. If a PIN is requested, use the PIN in the printer's manual.",
                style = MaterialTheme.typography.bodyMedium
            )
            // This opens the system Bluetooth screen, where pairing and PIN entry can be handled
            // outside the app.
            TextButton(onClick = {
                context.openIntent(onMessage, Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            }) { Text("Open Bluetooth settings", color = Accent,
                maxLines = 1, softWrap = false) }
            Text(
                "For OpenLabel, disconnect here first, then use Send to printer app on your label. If OpenLabel isn't listed, save the PDF and import it there. Select 4 × 6 inches, portrait and actual size.",
                style = MaterialTheme.typography.bodyMedium
            )
            // This opens the store listing for the third-party label app named in the text above.
            // It is handed to whatever app handles ACTION_VIEW for that URL.
            TextButton(onClick = {
                context.openIntent(onMessage, Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.jancsinn.label")
                ))
            }) { Text("Get OpenLabel app", color = Accent,
                maxLines = 1, softWrap = false) }
            TextButton(onClick = {
                context.openIntent(onMessage, Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://beeprt-help.freshdesk.com/support/solutions/articles/154000105219-how-to-use-openlabel-app-")
                ))
            }) { Text("Open OpenLabel help", color = Accent,
                maxLines = 1, softWrap = false) }
        }
    }
}

// Starts the intent and reports through onError when no activity can handle it.
private fun Context.openIntent(onError: (String) -> Unit, intent: Intent) {
    // runCatching catches every Throwable thrown by startActivity, not only a missing handler.
    // Every failure shows the same fixed message, and nothing is rethrown.
    runCatching {
        startActivity(intent)
    }.onFailure {
        onError("This action isn't available on this device.")
    }
}
