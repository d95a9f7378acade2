// Stands in for android.graphics.pdf.PdfRenderer, which Robolectric can't render with: the PDF is
// read from the given ParcelFileDescriptor and loaded with PDFBox, which its pages
// (ShadowPdfRendererPage) render from.
package dev.tucked.stub.robolectric;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Reads the whole PDF from the descriptor into memory and loads it with PDFBox. Pages opened from
 * it render through PDFBox, not the platform renderer, and closing it also closes the descriptor.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject private PdfRenderer realRenderer;

    private ParcelFileDescriptor input;
    private PDDocument document;
    private PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) {
            throw new NullPointerException("input cannot be null");
        }
        this.input = input;
        try {
            document = Loader.loadPDF(read(input));
        } catch (IOException e) {
            throw new IOException("file not in PDF format or corrupted", e);
        }
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        // Unlike the real class, this does not refuse to open a page while another page is still
        // open.
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // The real Page's constructor is shadowed by ShadowPdfRendererPage.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        throwIfClosed();
        document.close();
        document = null;
        input.close();
    }

    PDDocument document() {
        throwIfClosed();
        return document;
    }

    PDFRenderer renderer() {
        return renderer;
    }

    private void throwIfClosed() {
        if (document == null) {
            throw new IllegalStateException("Already closed");
        }
    }

    /** Reads the whole file with positioned reads, leaving the descriptor open and where it was. */
    private static byte[] read(ParcelFileDescriptor input) throws IOException {
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        long position = 0;
        int count;
        while ((count = channel.read(buffer, position)) > 0) {
            bytes.write(buffer.array(), 0, count);
            buffer.clear();
            position += count;
        }
        return bytes.toByteArray();
    }
}
