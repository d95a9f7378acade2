/*
 * Copies the label PDF into a user-chosen content Uri and reports the result through the view
 * model. It uses the previewed file when one exists and otherwise builds a new label. While it
 * runs, it sets a shared exporting flag.
 */
package dev.tucked.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the label PDF to the chosen location, reusing the previewed file when there is one.
 */
internal suspend fun savePdfToUri(
    exporting: MutableState<Boolean>,
    context: Context,
    tote: Tote,
    previewState: State<Pair<File, Bitmap?>?>,
    uri: Uri,
    vm: ToteViewModel,
) {
    // The flag is raised before any work starts, so the UI can show progress. It is cleared at the
    // end on both success and failure, because runCatching keeps errors from escaping.
    exporting.value = true

    runCatching {
        val preview = previewState.value
        // A null preview means no file has been rendered yet, so the label is created here
        // instead.
        val source = preview?.first ?: createToteLabel(context, tote)
        withContext(Dispatchers.IO) {
            // openOutputStream can return null; the elvis then throws, which routes that case to
            // the failure message.
            context.contentResolver.openOutputStream(uri)?.use { out ->
                FileInputStream(source).use { input -> input.copyTo(out) }
            } ?: error("Couldn't open that destination.")
        }
    }.onSuccess {
        vm.report("Label saved.")
    }.onFailure {
        vm.report("Couldn't save the PDF. Please try another location.")
    }

    exporting.value = false
}
