/*
 * Feeds label pages to the Android print framework. onLayout checks the chosen media against the
 * format, rebuilds paper size and margins and reports the page count. onWrite then renders the
 * requested pages to the destination on a background thread. The paper field is written by
 * onLayout and read by onWrite, so the framework's layout-before-write order decides which
 * geometry is drawn. onFinish stops the worker thread.
 */
package dev.tucked.app

import android.os.Bundle
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class LabelPrintAdapter(
    private val labels: List<LabelContent>,
    private val format: LabelFormat,
) : PrintDocumentAdapter() {
    /**
     * Starts from format defaults and is replaced on each layout that passes the media check.
     */
    private var paper = LabelPaper.forFormat(format)
    /**
     * One worker thread, so writes run off the calling thread in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Same ceiling division as LabelBatch.pageCount, fixed at construction because labels and
     * format never change.
     */
    private val pageCount = (labels.size + format.labelsPerPage - 1) / format.labelsPerPage

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }

        // Media sizes are in thousandths of an inch; convert to points (1/72 inch).
        val width = newAttributes.mediaSize
            ?.let { it.widthMils * 72 / 1_000 }
            ?: format.widthPoints
        // For 6 inch media, 6000 * 72 / 1000 = 432; integer division drops any fraction.
        val height = newAttributes.mediaSize
            ?.let { it.heightMils * 72 / 1_000 }
            ?: format.heightPoints

        // Orientation is ignored by comparing the shorter side to 288 and the longer to 432,
        // allowing 2 points for rounding.
        val matchesFormat = if (format == LabelFormat.THERMAL_4X6) {
            abs(min(width, height) - 288) <= 2 && abs(max(width, height) - 432) <= 2
        } else {
            // Sheets accept any page of at least 400 by 500 points, which covers Letter (612 x
            // 792) and A4.
            width >= 400 && height >= 500
        }
        if (!matchesFormat) {
            callback.onLayoutFailed(
                if (format == LabelFormat.THERMAL_4X6) {
                    "Choose 4 x 6 paper for these labels."
                } else {
                    "Choose Letter or A4 paper for these sheets."
                },
            )
            return
        }

        // The printer's minimum margins, at 0.072 points per mil (500 mils gives 36), can only
        // widen these margins, never shrink them.
        val minimumMargin = if (format == LabelFormat.THERMAL_4X6) 12f else 36f
        paper = LabelPaper(
            width = width,
            height = height,
            left = max(minimumMargin, newAttributes.minMargins?.leftMils?.times(0.072f) ?: 0f),
            top = max(minimumMargin, newAttributes.minMargins?.topMils?.times(0.072f) ?: 0f),
            right = max(minimumMargin, newAttributes.minMargins?.rightMils?.times(0.072f) ?: 0f),
            bottom = max(minimumMargin, newAttributes.minMargins?.bottomMils?.times(0.072f) ?: 0f),
        )

        val info = PrintDocumentInfo.Builder("toterecall-${format.fileTag}-labels.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(pageCount)
            .build()
        // Content is reported as changed only when the attributes differ from the previous layout.
        callback.onLayoutFinished(info, newAttributes != oldAttributes)
    }

    override fun onWrite(
        pages: Array<PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback,
    ) {
        // Keeps each page index inside any requested inclusive range, so PageRange(0, 1) selects
        // pages 0 and 1.
        val selectedPages = (0 until pageCount).filter { page ->
            pages.any { range -> page >= range.start && page <= range.end }
        }
        // Snapshot taken so a later onLayout replacing paper can't alter this write mid-render.
        val currentPaper = paper

        executor.execute {
            try {
                // Stops before opening the output if the job is already cancelled.
                cancellationSignal.throwIfCanceled()
                // With no matching pages nothing is written and an empty range list is reported.
                if (selectedPages.isNotEmpty()) {
                FileOutputStream(destination.fileDescriptor).use { output ->
                    writeLabelDocument(
                        labels = labels,
                        output = output,
                        format = format,
                        paper = currentPaper,
                        pageIndices = selectedPages,
                        cancellation = cancellationSignal,
                    )
                }
                }
                // A cancel during rendering that didn't throw is still reported as cancelled, not
                // finished.
                if (cancellationSignal.isCanceled) {
                    callback.onWriteCancelled()
                } else {
                    callback.onWriteFinished(
                        selectedPages
                            .map { page -> PageRange(page, page) }
                            .toTypedArray(),
                    )
                }
            } catch (e: OperationCanceledException) {
                callback.onWriteCancelled()
            } catch (e: Exception) {
                // Any other failure gets a generic message; the exception detail is not passed on.
                callback.onWriteFailed("Couldn't prepare the labels. Please try again.")
            }
        }
    }

    override fun onFinish() {
        // Queued writes still finish, but the executor accepts no new ones.
        executor.shutdown()
    }
}
