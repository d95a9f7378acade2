// Stand-in for the printer maker's SDK (not served): ConnectionState of a ConnectedDevice.
package com.printer.psdk.device.adapter.types;

public enum ConnectionState {
    CONNECTED, DISCONNECTED
}
