// Stand-in for the printer maker's SDK (not served): _ISourceImage, pixel access to an image as
// row-major ARGB ints. Holds only the members the first commit's ISourceImage calls.
package com.printer.psdk.imagep.common.types;

public interface _ISourceImage {

    int getWidth();

    int getHeight();

    void getRGB(int x, int y, int width, int height, int[] rgb, int offset, int stride);

    void setRGB(int x, int y, int width, int height, int[] rgb, int offset, int stride);
}
