// Stands in for ML Kit's on-device vision InputImage (not served): fromFilePath decodes the image
// the Uri points at, failing as the real one does when it can't be read.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;

public class InputImage {

    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            bitmap = input == null ? null : BitmapFactory.decodeStream(input);
        }
        if (bitmap == null) {
            throw new IOException("Could not read an image from " + uri);
        }
        return new InputImage(bitmap);
    }
}
