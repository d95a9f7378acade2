package dev.tucked.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color

import com.printer.psdk.device.adapter.ConnectedDevice
import com.printer.psdk.imagep.android.AndroidSourceImage
import com.printer.psdk.tspl.TSPL
import com.printer.psdk.tspl.args.TImage
import com.printer.psdk.tspl.args.TQRCode
import com.printer.psdk.tspl.mark.CorrectLevel
import com.printer.psdk.tspl.mark.ImageMode

import kotlin.text.Charsets

// Job header: 64 zero bytes followed by the label setup commands.
internal fun beeprtJobHeader(): ByteArray =
    ByteArray(64) + ("SIZE 101.60 mm,152.40 mm\r\n" +
        "SET RIBBON OFF\r\n" +
        "GAP 3 mm,0 mm\r\n" +
        "DENSITY 8\r\n" +
        "SPEED 4\r\n" +
        "CLS\r\n")
        .toByteArray(Charsets.US_ASCII)

internal fun encodePrinterPage(bitmap: Bitmap): ByteArray {
    // Callers must pass exactly 812×1218 pixels; any other size throws IllegalArgumentException.
    require(bitmap.width == 812 && bitmap.height == 1218)
    // 832 is 812 padded to a multiple of 8, so each packed 1-bit row is exactly 104 bytes (832 /
    // 8).
    val page = Bitmap.createBitmap(
        832,
        1218,
        Bitmap.Config.ARGB_8888,
    )
    try {
        thermalImage(bitmap).also { pixels ->
            try {
                // The 20 columns right of the drawn image stay white rather than transparent.
                page.eraseColor(Color.WHITE)
                Canvas(page).drawBitmap(pixels, 0f, 0f, null)
            } finally {
                // Recycled even if drawing throws; the page copy is all that is needed afterwards.
                pixels.recycle()
            }
        }
        val job =
            TSPL.generic(ConnectedDevice.NONE)
                .image(
                    TImage.builder()
                        .x(0)
                        .y(0)
                        .image(AndroidSourceImage(page))
                        .compress(false)
                        .reverse(true)
                        .mode(ImageMode.OR)
                        .grayThreshold(175)
                        .build(),
                )
                .print(1)
                .command()
                .binary()
        // Byte offset where the generated BITMAP command ends and the SDK's print trailer begins.
        val bitmapEnd = 126694
        // The 22-byte "BITMAP 0,0,104,1218,m," header plus 104 × 1218 = 126672 data bytes gives
        // 126694. Fails with IllegalStateException if the SDK output differs.
        check(job.copyOfRange(bitmapEnd, job.size).contentEquals("\r\n\r\nPRINT 1,1\r\n".toByteArray(Charsets.US_ASCII)))
        // The SDK trailer's doubled CRLF before PRINT is cut to a single CRLF.
        return beeprtJobHeader() + job.copyOfRange(0, bitmapEnd) + "\r\nPRINT 1,1\r\n".toByteArray(Charsets.US_ASCII)
    } finally {
        // Recycled on every path, including a failed check.
        page.recycle()
    }
}

internal fun nativeTestCommands(qr: String): ByteArray {
    val text = "TEXT 48,48,\"3\",0,1,1,\"ToteRecall printer test\"\r\nBAR 48,110,240,8\r\n".toByteArray(Charsets.US_ASCII)
    val qrCode = TSPL.generic(ConnectedDevice.NONE)
        .qrcode(TQRCode.builder().x(80).y(180).correctLevel(CorrectLevel.H).cellWidth(6).content(qr).build())
        .print(1)
        .command()
        .binary()
    // The header's SIZE, GAP and CLS come before the SDK's QR and PRINT commands.
    return beeprtJobHeader() + text + qrCode
}
