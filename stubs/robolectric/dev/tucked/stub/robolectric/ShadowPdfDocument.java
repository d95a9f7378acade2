// Stands in for the native side of android.graphics.pdf.PdfDocument, which Robolectric lacks:
// each page's canvas draws into a Bitmap at SCALE times the page size, and writeTo writes those
// pages as a real PDF (one image per page, at the page's size in points) with PDFBox. The real
// class keeps its own checks (closed document, unfinished page, wrong page) and page list.
package dev.tucked.stub.robolectric;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

/**
 * Turns each page into a raster image. Drawing on a page canvas lands in a Bitmap scaled by SCALE,
 * and on write each finished page becomes one lossless image in a PDFBox document, where the real
 * Android class writes the drawing as vector PDF content. Finished pages stay in the two lists
 * until close recycles their bitmaps.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /** Pixels per point in the page bitmaps: 216 dpi keeps QR codes readable. */
    public static final int SCALE = 3;

    private static final AtomicLong handles = new AtomicLong();

    @RealObject private PdfDocument realDocument;

    private final List<PdfDocument.PageInfo> pageInfos = new ArrayList<>();
    private final List<Bitmap> pageBitmaps = new ArrayList<>();
    private PdfDocument.PageInfo currentInfo;
    private Bitmap currentBitmap;

    @Implementation
    protected long nativeCreateDocument() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        DocumentReflector document = reflector(DocumentReflector.class, realDocument);
        document.throwIfClosed();
        document.throwIfCurrentPageNotFinished();
        if (pageInfo == null) {
            throw new IllegalArgumentException("page cannot be null");
        }
        Bitmap bitmap = Bitmap.createBitmap(
                pageInfo.getPageWidth() * SCALE, pageInfo.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(SCALE, SCALE);
        canvas.clipRect(pageInfo.getContentRect());
        canvas.translate(pageInfo.getContentRect().left, pageInfo.getContentRect().top);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        currentInfo = pageInfo;
        currentBitmap = bitmap;
        document.setCurrentPage(page);
        return page;
    }

    @Implementation
    protected void nativeFinishPage(long nativeDocument) {
        pageInfos.add(currentInfo);
        pageBitmaps.add(currentBitmap);
        currentInfo = null;
        currentBitmap = null;
    }

    @Implementation
    protected void nativeWriteTo(long nativeDocument, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (int index = 0; index < pageBitmaps.size(); index++) {
                PdfDocument.PageInfo info = pageInfos.get(index);
                PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
                pdf.addPage(page);
                PDImageXObject image = LosslessFactory.createFromImage(pdf, image(pageBitmaps.get(index)));
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    // Each page is a single image stretched over the whole page, so text drawn on
                    // the canvas cannot be searched or selected in this output, unlike in a PDF
                    // from the real class.
                    content.drawImage(image, 0, 0, info.getPageWidth(), info.getPageHeight());
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void nativeClose(long nativeDocument) {
        pageBitmaps.forEach(Bitmap::recycle);
        pageBitmaps.clear();
        pageInfos.clear();
    }

    private static BufferedImage image(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean opaque = true;
        for (int pixel : pixels) {
            if (pixel >>> 24 != 0xFF) {
                opaque = false;
                break;
            }
        }
        // An opaque page needs no soft mask in the PDF.
        BufferedImage image = new BufferedImage(width, height,
                opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        System.arraycopy(pixels, 0, data, 0, pixels.length);
        return image;
    }

    @ForType(PdfDocument.class)
    interface DocumentReflector {
        void throwIfClosed();

        void throwIfCurrentPageNotFinished();

        @Accessor("mCurrentPage")
        void setCurrentPage(PdfDocument.Page page);
    }
}
