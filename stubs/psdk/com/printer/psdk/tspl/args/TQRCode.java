// Stand-in for the printer maker's SDK (not served): TQRCode, the arguments of a TSPL QRCODE command.
// Holds only the members the app calls (written out, as the Kotlin code is compiled before Lombok runs).
package com.printer.psdk.tspl.args;

import com.printer.psdk.tspl.mark.CorrectLevel;

public final class TQRCode {

    private int x;
    private int y;
    private CorrectLevel correctLevel;
    private int cellWidth;
    private String content;

    private TQRCode() {
    }

    /** The arguments are set on the instance itself; build() hands it on. */
    public static TQRCode builder() {
        return new TQRCode();
    }

    public TQRCode x(int x) {
        this.x = x;
        return this;
    }

    public TQRCode y(int y) {
        this.y = y;
        return this;
    }

    public TQRCode correctLevel(CorrectLevel correctLevel) {
        this.correctLevel = correctLevel;
        return this;
    }

    public TQRCode cellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
        return this;
    }

    public TQRCode content(String content) {
        this.content = content;
        return this;
    }

    public TQRCode build() {
        return this;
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
}
