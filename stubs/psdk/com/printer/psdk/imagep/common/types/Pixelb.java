// Stand-in for the printer maker's SDK (not served): Pixelb, one pixel's red, green and blue.
package com.printer.psdk.imagep.common.types;

public final class Pixelb {

    public final int r;

    public final int g;

    public final int b;

    private Pixelb(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public static Pixelb rgb(int r, int g, int b) {
        return new Pixelb(r, g, b);
    }
}
