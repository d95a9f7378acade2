// Stands in for android.print.PrintManager.print and the print service behind it, which Robolectric
// lacks: the job is run at once as a print service would run it (the adapter's onStart, onLayout
// with the given attributes, onWrite of all pages into a file in the cache directory, onFinish),
// waiting for each callback, and kept as lastJob() so a test can read what the adapter wrote.
package dev.tucked.stub.robolectric;

import android.app.Application;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.TextUtils;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    /** A print job as the print service received it. */
    public static final class Job {
        public final String name;
        public final PrintAttributes attributes;
        /** The PDF the adapter wrote; null unless the write finished. */
        public volatile File file;
        public volatile PrintDocumentInfo info;
        /** The layout's or write's failure message, "cancelled", or null. */
        public volatile String failure;
        private final Application application = RuntimeEnvironment.getApplication();

        Job(String name, PrintAttributes attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    private static volatile Job lastJob;

    /** The last job printed in this test (each test has its own application), or null. */
    public static Job lastJob() {
        Job job = lastJob;
        return job != null && job.application == RuntimeEnvironment.getApplication() ? job : null;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        if (TextUtils.isEmpty(printJobName)) {
            throw new IllegalArgumentException("printJobName cannot be empty");
        }
        if (documentAdapter == null) {
            throw new IllegalArgumentException("documentAdapter cannot be null");
        }
        Job job = new Job(printJobName, attributes);
        lastJob = job;
        CancellationSignal cancellation = new CancellationSignal();
        documentAdapter.onStart();
        try {
            CountDownLatch laidOut = new CountDownLatch(1);
            Bundle extras = new Bundle();
            extras.putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false);
            documentAdapter.onLayout(null, attributes, cancellation, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    job.info = info;
                    laidOut.countDown();
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    job.failure = String.valueOf(error);
                    laidOut.countDown();
                }

                @Override
                public void onLayoutCancelled() {
                    job.failure = "cancelled";
                    laidOut.countDown();
                }
            }, extras);
            await(laidOut);
            if (job.info == null) {
                return null;
            }

            File folder = new File(job.application.getCacheDir(), "print-jobs");
            folder.mkdirs();
            File file = File.createTempFile("print-job-", ".pdf", folder);
            CountDownLatch written = new CountDownLatch(1);
            try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE)) {
                documentAdapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, cancellation,
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                job.file = file;
                                written.countDown();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                job.failure = String.valueOf(error);
                                written.countDown();
                            }

                            @Override
                            public void onWriteCancelled() {
                                job.failure = "cancelled";
                                written.countDown();
                            }
                        });
                await(written);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            documentAdapter.onFinish();
        }
        // The real print() returns null when there is no print service; callers ignore the job.
        return null;
    }

    private static void await(CountDownLatch latch) {
        try {
            if (!latch.await(2, TimeUnit.MINUTES)) {
                throw new IllegalStateException("The print adapter never answered");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
