// Stand-in for the printer maker's SDK (not served): ConnectedDevice, a link to a printer.
// Holds only the members the app and the first commit's SDK files call.
package com.printer.psdk.device.adapter;

import com.printer.psdk.device.adapter.types.ConnectionState;

import java.io.IOException;

public interface ConnectedDevice {

    /** No device: commands are only built, never sent. */
    ConnectedDevice NONE = new ConnectedDevice() {
        @Override
        public String deviceName() {
            return null;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public ConnectionState connectionState() {
            return ConnectionState.DISCONNECTED;
        }

        @Override
        public byte[] read(ReadOptions options) throws IOException {
            throw new IOException("No device is connected");
        }
    };

    String deviceName();

    void disconnect();

    ConnectionState connectionState();

    /** Returns the bytes read, or null when nothing arrived. */
    byte[] read(ReadOptions options) throws IOException;
}
