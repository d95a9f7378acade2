/*
 * Accepts a connected device when its name contains one of the allowed entries. Otherwise it
 * disconnects the device and throws an IOException. A null or empty list accepts every device
 * without reading its name.
 */
package com.printer.psdk.frame.father.types.lifecycle;

import com.printer.psdk.device.adapter.ConnectedDevice;

import java.io.IOException;

public final class SimpleCheck implements Checker {

    private final String[] allowedNames;

    public SimpleCheck(String[] allowedNames) {
        this.allowedNames = allowedNames;
    }

    @Override
    public boolean check(Lifecycle lifecycle) throws Exception {
        if(this.allowedNames == null || this.allowedNames.length == 0){
            return true;
        }

        ConnectedDevice connectedDevice = lifecycle.getConnectedDevice();
        String name = connectedDevice.deviceName();
        if(name == null){
            connectedDevice.disconnect();
            throw new IOException("The device is disconnected");
        }
        // Only the name is lower-cased, so entries must be lower case to match.
        name = name.toLowerCase();
        // One entry occurring in the lower-cased name is enough; a name that holds none
        // disconnects the device and throws.
        for (String a : this.allowedNames){
            if(name.contains(a)){
                return true;
            }
        }
        connectedDevice.disconnect();
        throw new IOException("The device is disconnected");
    }

}
