// Stand-in for the printer maker's SDK (not served): Lifecycle, what a Checker inspects.
// Holds only the members the first commit's SDK files call.
package com.printer.psdk.frame.father.types.lifecycle;

import com.printer.psdk.device.adapter.ConnectedDevice;

public interface Lifecycle {

    ConnectedDevice getConnectedDevice();
}
