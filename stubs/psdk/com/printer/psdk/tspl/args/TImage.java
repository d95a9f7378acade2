// Stand-in for the printer maker's SDK (not served): TImage, the arguments of a TSPL BITMAP command.
// Holds only the members the app calls (written out, as the Kotlin code is compiled before Lombok runs).
package com.printer.psdk.tspl.args;

import com.printer.psdk.imagep.common.types.ISourceImage;
import com.printer.psdk.tspl.mark.ImageMode;

public final class TImage {

    private final int x;
    private final int y;
    private final ISourceImage image;
    private final boolean compress;
    private final boolean reverse;
    private final ImageMode mode;
    private final int grayThreshold;

    private TImage(Builder builder) {
        this.x = builder.x;
        this.y = builder.y;
        this.image = builder.image;
        this.compress = builder.compress;
        this.reverse = builder.reverse;
        this.mode = builder.mode;
        this.grayThreshold = builder.grayThreshold;
    }

    public static Builder builder() {
        return new Builder();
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

    public static final class Builder {
        private int x;
        private int y;
        private ISourceImage image;
        private boolean compress;
        private boolean reverse;
        private ImageMode mode;
        private int grayThreshold;

        private Builder() {
        }

        public Builder x(int x) {
            this.x = x;
            return this;
        }

        public Builder y(int y) {
            this.y = y;
            return this;
        }

        public Builder image(ISourceImage image) {
            this.image = image;
            return this;
        }

        public Builder compress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public Builder reverse(boolean reverse) {
            this.reverse = reverse;
            return this;
        }

        public Builder mode(ImageMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder grayThreshold(int grayThreshold) {
            this.grayThreshold = grayThreshold;
            return this;
        }

        public TImage build() {
            return new TImage(this);
        }
    }
}
