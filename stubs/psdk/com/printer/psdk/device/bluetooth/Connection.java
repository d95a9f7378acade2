// Stand-in for the printer maker's SDK (not served): its Bluetooth Connection; only the SPP
// service UUID that the app's Classic Bluetooth socket uses.
package com.printer.psdk.device.bluetooth;

import java.util.UUID;

public final class Connection {

    /** The standard Serial Port Profile service UUID. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Connection() {
    }
}
