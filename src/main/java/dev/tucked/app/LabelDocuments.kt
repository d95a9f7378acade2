/*
 * Turns a tote, or a batch of blank labels, into a label PDF, and then saves, previews, shares or
 * prints it. The public entry points map their input to a list of LabelContent. writeLabelDocument
 * renders each requested page into a PdfDocument: either one portrait thermal label per page or a
 * 3 by 4 letter grid. Drawing goes through shared helpers for plain and wrapped text, QR codes
 * drawn as rectangles, photo cropping and the contents list. createPdf writes into a cache
 * subfolder on the IO dispatcher, and labelPreview rasterizes the first page of a file.
 * shareLabelSheet and printDocument hand the file or the labels to the system share and print
 * services.
 */
package dev.tucked.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import androidx.core.content.FileProvider

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.File
import java.io.OutputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each batch label keeps only its value and code, with no tote or photo, so on thermal pages it
 * gets the blank "READY TO PACK" layout.
 */
private fun batchContent(batch: LabelBatch): List<LabelContent> = batch.labels.map { LabelContent(it.value, it.code) }

/**
 * Only the first photo name is used, resolved under filesDir/photos. The result is null when the
 * tote has no photos, and the file may not exist, which drawThermalLabel checks with isFile.
 */
private fun toteContent(context: Context, tote: Tote): LabelContent {
    val image = tote.photos.firstOrNull()?.let { File(File(context.filesDir, "photos"), it) }
    return LabelContent(tote.qrValue, tote.labelCode, tote, image)
}

/**
 * By default every page from the batch's own pageCount is rendered. Any index that falls outside
 * the page count computed in writeLabelDocument fails its require check.
 */
fun writeLabelSheet(
    batch: LabelBatch,
    output: OutputStream,
    format: LabelFormat = LabelFormat.THERMAL_4X6,
    paper: LabelPaper = LabelPaper.forFormat(format),
    pageIndices: List<Int> = (0 until batch.pageCount(format)).toList(),
    cancellation: CancellationSignal? = null
) = writeLabelDocument(batchContent(batch), output, format, paper, pageIndices, cancellation)

/**
 * Always a single thermal page, at index 0, holding this tote's content, with no cancellation.
 */
fun writeToteLabel(context: Context, tote: Tote, output: OutputStream) =
    writeLabelDocument(
        listOf(toteContent(context, tote)),
        output,
        LabelFormat.THERMAL_4X6,
        LabelPaper.forFormat(LabelFormat.THERMAL_4X6),
        listOf(0),
        null
    )

/**
 * Renders only the listed page indices, in the given order, each as a PDF page numbered index + 1,
 * then writes the whole document to output, which this function does not close. Cancellation is
 * checked before each page and again before writing, so a canceled job throws before any bytes are
 * written.
 */
internal fun writeLabelDocument(
    labels: List<LabelContent>,
    output: OutputStream,
    format: LabelFormat,
    paper: LabelPaper,
    pageIndices: List<Int>,
    cancellation: CancellationSignal?
) {
    // Ceiling division. For example, 13 labels at 12 per page gives (13 + 11) / 12 = 2 pages; zero
    // labels gives 0 pages, so every index then fails require.
    val pages = (labels.size + format.labelsPerPage - 1) / format.labelsPerPage
    val document = PdfDocument()
    // Collects photos decoded by drawThermalLabel so they are recycled only after the document has
    // been written and closed, including when an exception is thrown.
    val thermalPhotos = mutableListOf<Bitmap>()
    try {
        pageIndices.forEach { pageIndex ->
            require(pageIndex in 0 until pages)
            cancellation?.throwIfCanceled()
            val page = document.startPage(PdfDocument.PageInfo.Builder(paper.width, paper.height, pageIndex + 1).create())
            try {
                // Thermal pages take labels[pageIndex] directly, one label per page; other formats
                // draw a grid of several labels per page.
                if (format == LabelFormat.THERMAL_4X6) {
                    page.canvas.save()
                    // Landscape paper: rotate so the label is always laid out in portrait.
                    val labelPaper = if (paper.width > paper.height) {
                        // After translate(width, 0) and rotate(90), a portrait point (x, y) lands
                        // at page point (width − y, x). The label is then drawn with width and
                        // height swapped.
                        page.canvas.translate(paper.width.toFloat(), 0f)
                        page.canvas.rotate(90f)
                        LabelPaper(paper.height, paper.width, paper.top, paper.right, paper.bottom, paper.left)
                    } else paper
                    drawThermalLabel(page.canvas, labels[pageIndex], labelPaper, thermalPhotos)
                    // Pairs with the save above so the rotation does not carry into later drawing
                    // on this canvas.
                    page.canvas.restore()
                } else drawLetterPage(page.canvas, labels, pageIndex, paper, cancellation)
            } finally { document.finishPage(page) }
        }
        // A final check so that a cancel arriving after the last page still stops the write.
        cancellation?.throwIfCanceled()
        document.writeTo(output)
    } finally {
        // The document is closed, and the photos recycled, whether writeTo succeeded or threw.
        document.close()
        thermalPhotos.forEach(Bitmap::recycle)
    }
}

/**
 * Draws one line at a baseline using a fresh black anti-aliased Paint per call. If both mono and
 * bold are set, monospace wins and the text is not bold.
 */
private fun text(
    canvas: Canvas,
    value: String,
    x: Float,
    baseline: Float,
    size: Float,
    bold: Boolean = false,
    align: Paint.Align = Paint.Align.LEFT,
    mono: Boolean = false
) {
    canvas.drawText(value, x, baseline, Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = size
        textAlign = align
        typeface = when { mono -> Typeface.MONOSPACE; bold -> Typeface.DEFAULT_BOLD; else -> Typeface.DEFAULT }
    })
}

/**
 * Lays the text out within width, clamped to at least 1 because the layout builder rejects a
 * non-positive width. Output is capped at lines, with an ellipsis at the end. Returns the drawn
 * height so callers can advance y; for example, two lines at 11pt return roughly two line heights.
 */
private fun wrappedText(
    canvas: Canvas,
    value: String,
    x: Float,
    top: Float,
    width: Float,
    size: Float,
    lines: Int,
    bold: Boolean = false
): Float {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = size; typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
    val layout = StaticLayout.Builder.obtain(value, 0, value.length, paint, width.toInt().coerceAtLeast(1))
        .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false).setMaxLines(lines)
        .setEllipsize(TextUtils.TruncateAt.END).build()
    canvas.save(); canvas.translate(x, top); layout.draw(canvas); canvas.restore()
    return layout.height.toFloat()
}

/**
 * Clamps each margin to at least 12 points. Content without a tote gets the blank layout with a
 * large centered QR code; a tote gets its name, location, an optional photo, a QR code and the
 * contents list.
 */
private fun drawThermalLabel(canvas: Canvas, label: LabelContent, paper: LabelPaper, photos: MutableList<Bitmap>) {
    canvas.drawColor(Color.WHITE)
    val left = paper.left.coerceAtLeast(12f); val right = paper.width - paper.right.coerceAtLeast(12f)
    val top = paper.top.coerceAtLeast(12f); val bottom = paper.height - paper.bottom.coerceAtLeast(12f)
    val width = right - left
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; strokeWidth = 1f; style = Paint.Style.STROKE }
    text(canvas, "TOTE RECALL", left, top + 10f, 10f, bold = true)
    canvas.drawLine(left, top + 20f, right, top + 20f, stroke)
    val tote = label.tote ?: run {
        val center = (left + right) / 2f
        text(canvas, "READY TO PACK", center, top + 62f, 22f, bold = true, align = Paint.Align.CENTER)
        // The QR side is limited by the width and by the height left after the fixed text bands.
        // On a 288 by 432 page with 12-point margins: width 264, bottom − top = 408, 408 − 152 =
        // 256, so the side is 256, placed 4 points in from left.
        val qr = minOf(width, bottom - top - 152f)
        drawVectorQr(canvas, label.value, left + (right - left - qr) / 2f, top + 76f, qr)
        text(canvas, label.code, center, bottom - 53f, 22f, align = Paint.Align.CENTER, mono = true)
        text(canvas, "Scan to add contents and photos", center, bottom - 24f, 11f, align = Paint.Align.CENTER)
        text(canvas, "Label now. Fill in later.", center, bottom - 6f, 9f, align = Paint.Align.CENTER)
        return
    }
    canvas.drawColor(Color.WHITE)
    val closedHeader = top + 9f
    text(canvas, "TOTERECALL", left, closedHeader, 8f, bold = true)
    text(canvas, label.code, right, closedHeader, 8f, align = Paint.Align.RIGHT, mono = true)

    var y = top + 24f
    val titlePaint = Paint().apply {
        textSize = 24f
        typeface = Typeface.DEFAULT_BOLD
    }
    // Long names get a smaller font and an extra line.
    val longName = titlePaint.measureText(tote.name) > width * 1.7f
    y += wrappedText(canvas, tote.name, left, y, width, if (longName) 20f else 24f, if (longName) 3 else 2, true) + 10f
    text(canvas, "LOCATION", left, y + 7f, 7f, bold = true)
    val locationTop = y + 13f
    // A blank location is printed as "Not set". y moves past however many lines (one or two) the
    // location actually used.
    y = locationTop + wrappedText(canvas, tote.location.ifBlank { "Not set" }, left, locationTop, width, 11f, 2) + 10f
    stroke.strokeWidth = 0.7f
    canvas.drawLine(left, y, right, y, stroke)

    // The section runs from just below the separator down to 32 points above bottom, leaving room
    // for the footer rule and caption.
    val sectionTop = y + 12f
    val sectionBottom = bottom - 32f
    val sectionHeight = sectionBottom - sectionTop
    // Null when the file is missing or cannot be decoded, which falls back to the layout without a
    // photo.
    val photo = label.photo?.takeIf(File::isFile)?.let { BitmapFactory.decodeFile(it.absolutePath) }
    if (photo != null) {
        photos += photo
        val source = labelPhotoBounds(photo)
        val sourceAspect = source.width().toFloat() / source.height().toFloat()
        val photoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // Saturation 0 turns the photo grayscale for monochrome printing.
            colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
        }
        // An aspect below 0.85 counts as tall. For example, 3000 by 4000 gives 0.75.
        if (sourceAspect < 0.85f) {
            // Tall photo: photo on the left, QR code and contents on the right.
            val photoWidth = width * 0.54f
            val photoBox = RectF(left, sectionTop, left + photoWidth, sectionBottom)
            canvas.drawFittedLabelPhoto(photo, source, photoBox, photoPaint)

            // The QR column starts 12 points right of the photo and caps the code at 112, centered
            // within the column. At width 264 the photo is 142.56 wide, leaving a column of about
            // 109.4 points, so the QR fills it.
            val qrLeft = left + photoWidth + 12f
            val qr = minOf(right - qrLeft, 112f)
            val qrLeftFinal = qrLeft + (right - qrLeft - qr) / 2f
            drawVectorQr(canvas, label.value, qrLeftFinal, sectionTop, qr)
            text(canvas, "SCAN TO OPEN", (qrLeft + right) / 2f, sectionTop + qr + 10f, 7f, align = Paint.Align.CENTER)
            canvas.drawLabelContents(tote.items, qrLeft, sectionTop + qr + 26f, right - qrLeft, sectionBottom)
        } else {
            // Wide photo: photo on top, QR code and contents below.
            val photoHeight = (width / sourceAspect).coerceAtMost(sectionHeight - 122f).coerceAtLeast(70f)
            val photoBox = RectF(left, sectionTop, right, sectionTop + photoHeight)
            canvas.drawFittedLabelPhoto(photo, source, photoBox, photoPaint)
            val lowerTop = sectionTop + photoHeight + 12f
            val lowerHeight = sectionBottom - lowerTop
            // The QR shrinks below 108 only when less height remains under the photo.
            val qr = minOf(108f, lowerHeight)
            drawVectorQr(canvas, label.value, left, lowerTop, qr)
            canvas.drawLabelContents(tote.items, left + qr + 14f, lowerTop, width - qr - 14f, sectionBottom)
        }
    } else {
        // Without a photo, the QR sits at the right edge. For example, width 264 gives min(120,
        // 124.08) = 120, leaving 128 points of contents width on the left.
        val qr = minOf(120f, width * 0.47f)
        val toteContentsWidth = width - qr - 16f
        drawVectorQr(canvas, label.value, right - qr, sectionTop, qr)
        text(canvas, "SCAN TO OPEN", right - qr / 2, sectionTop + qr + 11f, 7f, align = Paint.Align.CENTER)
        canvas.drawLabelContents(tote.items, left, sectionTop, toteContentsWidth, sectionBottom)
    }

    canvas.drawLine(left, bottom - 19f, right, bottom - 19f, stroke)
    text(canvas, "Scan for contents & photos", left, bottom - 5f, 8f)
}

/** Crops near-white borders from a photo; falls back to the full bitmap when the crop would remove too much. */
fun labelPhotoBounds(bitmap: Bitmap): Rect {
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    // A pixel counts as white only when all three channels are at least 248.
    fun white(color: Int) = Color.red(color) >= 248 && Color.green(color) >= 248 && Color.blue(color) >= 248
    // A column or row counts as empty when at most 1 in 200 of its pixels is non-white. A height
    // of 1000 tolerates 5; below 200, integer division tolerates none.
    fun emptyColumn(x: Int) = (0 until height).count { !white(pixels[it * width + x]) } <= height / 200
    fun emptyRow(y: Int) = (0 until width).count { !white(pixels[y * width + it]) } <= width / 200

    // Each edge scan stops at 40% of the size, so at least about 20% of each dimension always
    // remains.
    var left = 0
    while (left < width * 0.4 && emptyColumn(left)) left++
    var right = width
    while (right > width * 0.6 && emptyColumn(right - 1)) right--
    var top = 0
    while (top < height * 0.4 && emptyRow(top)) top++
    var bottom = height
    // The crop is used only if it keeps at least a quarter of the pixels, and edges trimmed by
    // under 2.5% snap back to the full edge. For example, 1000 by 1000 with left 10 and top 300
    // gives Rect(0, 300, 1000, 1000).
    while (bottom > height * 0.6 && emptyRow(bottom - 1)) bottom--

    return if ((right - left) * (bottom - top) >= pixels.size * 0.25) Rect(
        if (left < width * 0.025) 0 else left,
        if (top < height * 0.025) 0 else top,
        if (width - right < width * 0.025) width else right,
        if (height - bottom < height * 0.025) height else bottom
    ) else Rect(0, 0, width, height)
}

private fun Canvas.drawFittedLabelPhoto(photo: Bitmap, source: Rect, box: RectF, paint: Paint) {
    // The scale fits the cropped region inside the box without changing its aspect ratio. The
    // photo is centered horizontally and aligned to the top. For example, a 300 by 400 source in a
    // 142 by 200 box uses a ratio of 0.473.
    val ratio = minOf(box.width() / source.width(), box.height() / source.height())
    val width = source.width() * ratio
    val height = source.height() * ratio
    drawBitmap(photo, source, RectF(box.centerX() - width / 2f, box.top, box.centerX() + width / 2f, box.top + height), paint)
}

private fun Canvas.drawLabelContents(items: List<String>, x: Float, top: Float, width: Float, bottom: Float) {
    text(this, "CONTENTS", x, top + 8f, 8f, bold = true)
    var y = top + 18f
    // Items are trimmed, and blank ones and exact duplicates are dropped before counting.
    val visibleItems = items.map(String::trim).filter(String::isNotEmpty).distinct()
    if (visibleItems.isEmpty()) {
        wrappedText(this, "No contents added", x, y, width, 10f, 2)
        return
    }
    val bullet = Paint().apply { color = Color.BLACK }
    var shown = 0
    visibleItems.forEach { item ->
        val remaining = visibleItems.size - shown - 1
        // Leave room for the "more in app" line while items remain.
        val linesBeforeOverflow = ((bottom - y - if (remaining > 0) 16f else 0f) / 13f).toInt()
        val maxLines = minOf(2, linesBeforeOverflow)
        // At most six items are drawn; the rest are counted into the "+N more in app" line.
        if (maxLines < 1 || shown >= 6) return@forEach
        drawCircle(x + 2f, y + 6f, 1.4f, bullet)
        y += wrappedText(this, item, x + 9f, y, width - 9f, 10.5f, maxLines) + 7f
        shown++
    }
    // The overflow line is drawn only if it still fits above bottom.
    if (shown < visibleItems.size && y + 9f <= bottom) text(this, "+${visibleItems.size - shown} more in app", x, y + 8f, 8f)
}

private fun Canvas.drawBoxIcon(rect: RectF) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 2f
        strokeJoin = Paint.Join.ROUND
    }
    val cx = rect.centerX()
    val cy = rect.centerY()
    val size = rect.width() * 0.62f
    val height = size * 0.8f

    val mouth = Path().apply {
        moveTo(cx, cy - height / 2f)
        lineTo(cx + size / 2f, cy - height / 5f)
        lineTo(cx + size / 2f, cy + height / 3f)
        lineTo(cx, cy + height / 2f)
        lineTo(cx - size / 2f, cy + height / 3f)
        lineTo(cx - size / 2f, cy - height / 5f)
        close()
    }
    drawPath(mouth, paint)

    val fold = cy + height / 8f
    drawLine(cx - size / 2f, cy - height / 5f, cx, fold, paint)
    drawLine(cx + size / 2f, cy - height / 5f, cx, fold, paint)
    drawLine(cx, fold, cx, cy + height / 2f, paint)
}

/**
 * Always places 12 labels per sheet in 3 columns and 4 rows, and computes the sheet total with its
 * own ceiling division by 12. With 36-point margins on a 612 by 792 page, cells are 180 by 161 and
 * the QR is 108.
 */
private fun drawLetterPage(canvas: Canvas, labels: List<LabelContent>, pageIndex: Int, paper: LabelPaper, cancellation: CancellationSignal?) {
    canvas.drawColor(Color.WHITE)
    text(canvas, "TOTE RECALL", paper.left, paper.top + 14f, 17f, bold = true)
    text(canvas, "${labels.size} labels / Sheet ${pageIndex + 1} of ${(labels.size + 11) / 12}", paper.width - paper.right, paper.top + 14f, 9f, align = Paint.Align.RIGHT)
    text(canvas, "Stick on now. Fill in later.", paper.left, paper.top + 29f, 9f)
    // 3 x 4 grid of labels per sheet.
    val gridTop = paper.top + 44f
    val cellWidth = (paper.width - paper.left - paper.right) / 3f
    val cellHeight = (paper.height - paper.bottom - 32f - gridTop) / 4f
    val guide = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.LTGRAY; style = Paint.Style.STROKE; strokeWidth = .5f
        pathEffect = DashPathEffect(floatArrayOf(2f, 3f), 0f)
    }
    // Takes labels 12 × pageIndex through 12 × pageIndex + 11, so the last sheet may be partly
    // empty.
    labels.drop(pageIndex * 12).take(12).forEachIndexed { index, label ->
        cancellation?.throwIfCanceled()
        val left = paper.left + (index % 3) * cellWidth
        // index % 3 is the column and index / 3 the row; for example, index 7 is column 1, row 2.
        val top = gridTop + (index / 3) * cellHeight
        canvas.drawRect(left, top, left + cellWidth, top + cellHeight, guide)
        val qr = minOf(108f, cellWidth - 24f, cellHeight - 48f)
        drawVectorQr(canvas, label.value, left + (cellWidth - qr) / 2f, top + 7f, qr)
        text(canvas, label.code, left + cellWidth / 2f, top + qr + 20f, 11f, align = Paint.Align.CENTER, mono = true)
        text(canvas, "Scan to add or view contents", left + cellWidth / 2f, top + qr + 35f, 8f, align = Paint.Align.CENTER)
    }
    text(canvas, "12 labels per page / Print at 100% (actual size)", paper.left, paper.height - paper.bottom - 8f, 8f)
    text(canvas, "Cut along the guides", paper.width - paper.right, paper.height - paper.bottom - 8f, 8f, align = Paint.Align.RIGHT)
}

private fun drawVectorQr(canvas: Canvas, value: String, x: Float, y: Float, side: Float) {
    // A requested size of 1 by 1 makes ZXing return its smallest matrix: one cell per module, plus
    // a 4-module quiet zone on each side. Each dark cell is then drawn as a square, so the code
    // scales to any side without resampling.
    val matrix = MultiFormatWriter().encode(
        value,
        BarcodeFormat.QR_CODE,
        1,
        1,
        mapOf(
            EncodeHintType.MARGIN to 4,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
    )
    val black = Paint().apply {
        color = Color.BLACK
        // Anti-aliasing is off so adjacent module squares do not show faint seams between them.
        isAntiAlias = false
    }
    // For example, a 25-module code plus 8 quiet-zone cells is 33 cells across; at side 108, each
    // module is about 3.27 points.
    val moduleWidth = side / matrix.width
    for (row in 0 until matrix.height) {
        for (column in 0 until matrix.width) {
            if (matrix[column, row]) {
                val left = x + column * moduleWidth
                val top = y + row * moduleWidth
                canvas.drawRect(left, top, left + moduleWidth, top + moduleWidth, black)
            }
        }
    }
}

private suspend fun createPdf(
    context: Context,
    prefix: String,
    write: (OutputStream) -> Unit
): File = withContext(Dispatchers.IO) {
    // mkdirs also succeeds when the folder already exists.
    val directory = File(context.cacheDir, "labels").apply { mkdirs() }
    // A random UUID keeps repeated exports with the same prefix from overwriting each other.
    File(directory, "$prefix-${UUID.randomUUID()}.pdf").also { file ->
        try {
            file.outputStream().use(write)
        } catch (error: Exception) {
            // A partially written file is removed before the exception is rethrown, so callers
            // never receive a broken PDF.
            file.delete()
            throw error
        }
    }
}

suspend fun createLabelSheet(
    context: Context,
    batch: LabelBatch,
    format: LabelFormat = LabelFormat.THERMAL_4X6
): File = createPdf(context, "toterecall-${format.fileTag}-blank") { output ->
    writeLabelSheet(batch, output, format)
}

suspend fun createToteLabel(context: Context, tote: Tote): File =
    createPdf(context, "toterecall-${tote.labelCode}") { output -> writeToteLabel(context, tote, output) }

suspend fun labelPreview(file: File): Bitmap = withContext(Dispatchers.IO) {
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            renderer.openPage(0).use { page ->
                // A 4x6 inch page at 72 dpi is rendered at thermal printer resolution.
                val thermal = page.width == 288 && page.height == 432
                // 812 and 1218 are 4 and 6 inches at about 203 pixels per inch; any other page
                // size is rendered at twice its point size.
                val bitmap = Bitmap.createBitmap(
                    if (thermal) 812 else page.width * 2,
                    if (thermal) 1218 else page.height * 2,
                    Bitmap.Config.ARGB_8888
                )
                // The bitmap starts white so areas the PDF does not paint come out white rather
                // than transparent.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                if (thermal) {
                    try {
                        // The rendered bitmap is recycled once thermalImage returns, so the
                        // bitmap it returns must not be this one.
                        thermalImage(bitmap)
                    } finally {
                        bitmap.recycle()
                    }
                } else bitmap
            }
        }
    }
}

fun shareLabelSheet(context: Context, file: File, title: String = "ToteRecall QR labels") {
    // getUriForFile throws IllegalArgumentException if the file is not under a path this provider
    // authority exposes.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TITLE, title)
        // Setting the URI as ClipData as well as EXTRA_STREAM lets the read grant carry through
        // the chooser to the chosen app.
        clipData = ClipData.newRawUri(title, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, "Send to your label printer or save PDF"))
}

/** Makes the label sheet, shares it and returns its path. */
suspend fun shareLabelDocument(context: Context, batch: LabelBatch, format: LabelFormat): String =
    createLabelSheet(context, batch, format).also { shareLabelSheet(context, it) }.absolutePath

fun printLabelSheet(context: Context, batch: LabelBatch, format: LabelFormat = LabelFormat.THERMAL_4X6) =
    printDocument(context, batchContent(batch), format)

fun printToteLabel(context: Context, tote: Tote) =
    printDocument(context, listOf(toteContent(context, tote)), LabelFormat.THERMAL_4X6)

/**
 * Asks the system print dialog for 4x6 or letter media to match the format, in monochrome with no
 * minimum margins. Page rendering is left to LabelPrintAdapter.
 */
private fun printDocument(context: Context, labels: List<LabelContent>, format: LabelFormat) {
    val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    val media = if (format == LabelFormat.THERMAL_4X6) PrintAttributes.MediaSize.NA_INDEX_4X6 else PrintAttributes.MediaSize.NA_LETTER
    manager.print("ToteRecall - ${labels.size} labels", LabelPrintAdapter(labels, format), PrintAttributes.Builder().setMediaSize(media).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build())
}
