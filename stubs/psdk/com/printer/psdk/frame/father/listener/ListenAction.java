// Stand-in for the printer maker's SDK (not served): ListenAction, what a listener runs on a frame.
package com.printer.psdk.frame.father.listener;

public interface ListenAction {

    void action(byte[] data) throws Exception;
}
