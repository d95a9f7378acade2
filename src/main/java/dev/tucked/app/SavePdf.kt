/*
 * Saves a label PDF to a user-chosen URI: the busy flag brackets the work, ensurePdf supplies the
 * file, and the outcome is reported through the view model.
 */
package dev.tucked.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun savePdf(
    context: Context,
    uri: Uri,
    batch: LabelBatch,
    format: LabelFormat,
    pdfPath: MutableState<String?>,
    busy: MutableState<Boolean>,
    vm: ToteViewModel,
) {
    busy.value = true
    // Any exception, including one from ensurePdf, becomes a failure result instead of
    // propagating.
    val result = runCatching {
        val file = ensurePdf(context, batch, format, pdfPath)
        // The blocking stream copy runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            copyPdfToUri(context, uri, file)
        }
    }
    if (result.isSuccess) vm.report("Label sheets saved.")
    result
        .onFailure { vm.report("Couldn't save the PDF. Please try another location.") }
    busy.value = false
}
