// Stand-in for the printer maker's SDK (not served): TImage, the arguments of a TSPL BITMAP command.
// Holds only the members the app calls (written out, as the Kotlin code is compiled before Lombok runs).
package com.printer.psdk.tspl.args;

import com.printer.psdk.imagep.common.types.ISourceImage;
import com.printer.psdk.tspl.mark.ImageMode;

public final class TImage {

    private int x;
    private int y;
    private ISourceImage image;
    private boolean compress;
    private boolean reverse;
    private ImageMode mode;
    private int grayThreshold;

    private TImage() {
    }

    /** The arguments are set on the instance itself; build() hands it on. */
    public static TImage builder() {
        return new TImage();
    }

    public TImage x(int x) {
        this.x = x;
        return this;
    }

    public TImage y(int y) {
        this.y = y;
        return this;
    }

    public TImage image(ISourceImage image) {
        this.image = image;
        return this;
    }

    public TImage compress(boolean compress) {
        this.compress = compress;
        return this;
    }

    public TImage reverse(boolean reverse) {
        this.reverse = reverse;
        return this;
    }

    public TImage mode(ImageMode mode) {
        this.mode = mode;
        return this;
    }

    public TImage grayThreshold(int grayThreshold) {
        this.grayThreshold = grayThreshold;
        return this;
    }

    public TImage build() {
        return this;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public ISourceImage getImage() {
        return image;
    }

    public boolean isCompress() {
        return compress;
    }

    public boolean isReverse() {
        return reverse;
    }

    public ImageMode getMode() {
        return mode;
    }

    public int getGrayThreshold() {
        return grayThreshold;
    }
}
