// Stand-in for the printer maker's SDK (not served): GrayOptions, how a pixel becomes one gray value.
package com.printer.psdk.imagep.common.types;

public interface GrayOptions {

    int gray(Pixelb pixel);
}
