/*
 * Copies a local file's bytes into a content URI and returns the byte count; a null output stream
 * throws instead.
 */
package dev.tucked.app

import android.content.Context
import android.net.Uri
import java.io.File

internal fun copyPdfToUri(context: Context, uri: Uri, file: File): Long {
    val output = context.contentResolver.openOutputStream(uri)
        ?: error("Couldn't open that destination.")
    return output.use { stream -> file.inputStream().use { input -> input.copyTo(stream) } }
}
