// Stand-in for the printer maker's SDK (not served): TQRCode, the arguments of a TSPL QRCODE command.
// Holds only the members the app calls (written out, as the Kotlin code is compiled before Lombok runs).
package com.printer.psdk.tspl.args;

import com.printer.psdk.tspl.mark.CorrectLevel;

public final class TQRCode {

    private final int x;
    private final int y;
    private final CorrectLevel correctLevel;
    private final int cellWidth;
    private final String content;

    private TQRCode(Builder builder) {
        this.x = builder.x;
        this.y = builder.y;
        this.correctLevel = builder.correctLevel;
        this.cellWidth = builder.cellWidth;
        this.content = builder.content;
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

    public CorrectLevel getCorrectLevel() {
        return correctLevel;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public String getContent() {
        return content;
    }

    public static final class Builder {
        private int x;
        private int y;
        private CorrectLevel correctLevel;
        private int cellWidth;
        private String content;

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

        public Builder correctLevel(CorrectLevel correctLevel) {
            this.correctLevel = correctLevel;
            return this;
        }

        public Builder cellWidth(int cellWidth) {
            this.cellWidth = cellWidth;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public TQRCode build() {
            return new TQRCode(this);
        }
    }
}
