// Stand-in for the printer maker's SDK (not served): AndroidSourceImage, an android Bitmap as an
// ISourceImage. Edits write back into the given Bitmap, which must be mutable.
package com.printer.psdk.imagep.android;

import android.graphics.Bitmap;

import com.printer.psdk.imagep.common.types.ISourceImage;

public class AndroidSourceImage extends ISourceImage {

    private final Bitmap bitmap;

    public AndroidSourceImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void getRGB(int x, int y, int width, int height, int[] rgb, int offset, int stride) {
        bitmap.getPixels(rgb, offset, stride, x, y, width, height);
    }

    @Override
    public void setRGB(int x, int y, int width, int height, int[] rgb, int offset, int stride) {
        bitmap.setPixels(rgb, offset, stride, x, y, width, height);
    }
}
