/*
 * Builds tote label output: qrBitmap renders a string as a square black-and-white QR bitmap with a
 * 4-module margin, level M error correction and UTF-8 text, while shareLabel and printLabel pass a
 * tote to the PDF and print helpers.
 */
package dev.tucked.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.File

fun qrBitmap(value: String, size: Int = 720): Bitmap {
    val hints = mapOf(
        EncodeHintType.MARGIN to 4,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.CHARACTER_SET to "UTF-8"
    )
    val matrix = MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints)
    val pixels = IntArray(size * size)
    for (index in pixels.indices) {
        // Pixels are stored row by row, so with size 720 index 721 maps to column 1, row 1.
        pixels[index] = if (matrix[index % size, index / size]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

suspend fun shareLabel(context: Context, tote: Tote, preparedPdf: File? = null) {
    // A caller that already built the PDF can pass it to skip making it again.
    val pdf = preparedPdf ?: createToteLabel(context, tote)
    shareLabelSheet(context, pdf, "${tote.labelCode} - ${tote.name}")
}

fun printLabel(context: Context, tote: Tote) {
    printToteLabel(context, tote)
}
