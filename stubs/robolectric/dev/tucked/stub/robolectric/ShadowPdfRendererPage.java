// Stands in for android.graphics.pdf.PdfRenderer.Page: its size in points comes from the PDFBox
// page, and render() draws the page with PDFBox's PDFRenderer into a BufferedImage the size of the
// Bitmap, through the same page-to-bitmap transform the real class uses, then lays those pixels
// over the Bitmap's own (unpainted areas stay as they were) with setPixels.
package dev.tucked.stub.robolectric;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Takes its size from the PDFBox crop box, with width and height swapped for pages turned a
 * quarter turn, and renders through PDFBox into an off-screen image that is laid over the Bitmap.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private ShadowPdfRenderer renderer;
    private int index;
    private int width;
    private int height;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer owner, int index) {
        renderer = Shadow.extract(owner);
        this.index = index;
        PDPage page = renderer.document().getPage(index);
        boolean turned = page.getRotation() % 180 != 0;
        width = (int) (turned ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
        height = (int) (turned ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        throwIfClosed();
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        // Unlike the real class, this does not refuse a clip that reaches outside the Bitmap.
        Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        Matrix matrix = transform;
        if (matrix == null) {
            // Without a transform the page is stretched over the clip.
            matrix = new Matrix();
            matrix.postScale((float) clip.width() / width, (float) clip.height() / height);
            matrix.postTranslate(clip.left, clip.top);
        }
        float[] values = new float[9];
        matrix.getValues(values);

        int bitmapWidth = destination.getWidth();
        int bitmapHeight = destination.getHeight();
        BufferedImage image = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(new java.awt.Color(0, 0, 0, 0));
            graphics.clipRect(clip.left, clip.top, clip.width(), clip.height());
            // Only the affine part of the matrix is used, so perspective values are dropped, where
            // the real class refuses a transform that is not affine.
            graphics.transform(new AffineTransform(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y],
                    values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y], values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]));
            // Any mode other than print renders for view, where the real class refuses an unknown
            // mode.
            renderer.renderer().renderPageToGraphics(index, graphics, 1f, 1f,
                    renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT : RenderDestination.VIEW);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }

        int[] page = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        int[] pixels = new int[bitmapWidth * bitmapHeight];
        destination.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = over(page[i], pixels[i]);
        }
        destination.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        closed = true;
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
        renderer.document();
    }

    /** Source-over of two unpremultiplied ARGB colours. */
    private static int over(int source, int target) {
        int sourceAlpha = source >>> 24;
        if (sourceAlpha == 0xFF) return source;
        if (sourceAlpha == 0) return target;
        int targetAlpha = (target >>> 24) * (255 - sourceAlpha) / 255;
        int alpha = sourceAlpha + targetAlpha;
        int color = alpha << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = (((source >> shift) & 0xFF) * sourceAlpha + ((target >> shift) & 0xFF) * targetAlpha) / alpha;
            color |= channel << shift;
        }
        return color;
    }
}
