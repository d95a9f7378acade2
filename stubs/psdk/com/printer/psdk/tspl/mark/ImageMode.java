// Stand-in for the printer maker's SDK (not served): ImageMode, how a TSPL BITMAP joins what is
// already on the label, with its TSPL mode number.
package com.printer.psdk.tspl.mark;

public enum ImageMode {
    OR(1);

    private final int value;

    ImageMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
