// Stand-in for the printer maker's SDK (not served): ReadOptions, the options of a device read.
// Holds only the members the first commit's SDK files call.
package com.printer.psdk.device.adapter;

public final class ReadOptions {

    private ReadOptions() {
    }

    /** The default options. */
    public static ReadOptions def() {
        return new ReadOptions();
    }
}
