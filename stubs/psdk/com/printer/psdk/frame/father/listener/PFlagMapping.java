// Stand-in for the printer maker's SDK (not served): PFlagMapping, a status flag and the action it
// triggers. Holds only the members the first commit's SDK files call.
package com.printer.psdk.frame.father.listener;

public final class PFlagMapping {

    private final int flag;

    private final ListenAction action;

    public PFlagMapping(int flag, ListenAction action) {
        this.flag = flag;
        this.action = action;
    }

    public int getFlag() {
        return flag;
    }

    public ListenAction getAction() {
        return action;
    }
}
