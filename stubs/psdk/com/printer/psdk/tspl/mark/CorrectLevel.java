// Stand-in for the printer maker's SDK (not served): CorrectLevel, a QR code's error correction
// level, with its TSPL letter.
package com.printer.psdk.tspl.mark;

public enum CorrectLevel {
    H("H");

    private final String value;

    CorrectLevel(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
