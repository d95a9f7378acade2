// Stand-in for the printer maker's SDK (not served): PListenerMapping, a frame (or any frame when
// binary is null) and the action it triggers. Holds only the members the first commit's SDK files call.
package com.printer.psdk.frame.father.listener;

public final class PListenerMapping {

    private final byte[] binary;

    private final ListenAction action;

    public PListenerMapping(byte[] binary, ListenAction action) {
        this.binary = binary;
        this.action = action;
    }

    public byte[] getBinary() {
        return binary;
    }

    public ListenAction getAction() {
        return action;
    }
}
