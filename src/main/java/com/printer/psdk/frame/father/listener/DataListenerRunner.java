/*
 * Polls a connected device for incoming bytes on a background thread and passes each read to
 * registered callbacks. Listener mappings match the whole read, and flag mappings match two-byte
 * status frames. start() sets running and launches runner(). stop() clears the volatile running
 * flag, which the loop checks before each read. The loop also ends when the device is no longer
 * connected, or after 20 read failures with no successful read between them.
 */
package com.printer.psdk.frame.father.listener;

import com.printer.psdk.device.adapter.ConnectedDevice;
import com.printer.psdk.device.adapter.ReadOptions;
import com.printer.psdk.device.adapter.types.ConnectionState;
import com.printer.psdk.frame.logger.PLog;
import com.printer.psdk.frame.toolkit.PHexKit;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataListenerRunner {

    private final ConnectedDevice connectedDevice;

    private final List<PListenerMapping> listeners;

    private final List<PFlagMapping> flags;

    private Thread thread;

    private final ReadOptions options;

    private volatile boolean running;

    public DataListenerRunner(ConnectedDevice connectedDevice,
                              List<PListenerMapping> listeners,
                              List<PFlagMapping> flags,
                              ReadOptions options) {
        this.connectedDevice = connectedDevice;
        this.listeners = listeners;
        this.flags = flags;
        this.options = options;
        this.running = false;
    }

    protected void start(){
        this.running = true;
        this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runner();
            }
        });
        this.thread.start();
    }

    public void stop(){
        this.running = false;
        this.thread = null;
    }

    private void runner(){
        boolean excep;
        do {
            // a successful read starts a new round and resets the failure counter
            int fails = 0;
            excep = false;
            //noinspection WhileLoopSpinsOnField
            while (running){

                if(connectedDevice.connectionState() != ConnectionState.CONNECTED){
                    PLog.warn("The connection is closed. stop this listener");
                    return;
                }

                if(fails >= 20){
                    PLog.warn("Wrong too many times, stop read thread");
                    return;
                }

                try {
                    try{
                        TimeUnit.MILLISECONDS.sleep(50);
                    }catch (InterruptedException ignore){}

                    // Each pass waits 50 ms, then reads with the given options, or with
                    // ReadOptions.def() when none were given. A null read skips the callbacks and
                    // does not count as a failure.
                    byte[] data = this.connectedDevice.read(this.options == null? ReadOptions.def() : this.options);
                    if(data == null){
                        continue;
                    }

                    // A mapping with no binary fires on every read. Otherwise it fires only when
                    // its bytes equal the whole read exactly.
                    for(PListenerMapping listener : listeners){
                        byte[] md = listener.getBinary();
                        if(md == null){ //直接响应
                            safeRunListenAction(listener.getAction(), data);
                            continue;
                        }
                        if(Arrays.equals(md, data)){
                            safeRunListenAction(listener.getAction(), data);
                            continue;
                        }
                        PLog.debug("Not listen action for {}", PHexKit.toHex(data));
                    }

                    for(PFlagMapping flag : flags){
                        // Only a two-byte read whose first byte is 0xFF can fire flags. Flag 0
                        // fires on any such frame. Otherwise every bit of the flag must be set in
                        // the second byte: flag 0x04 with byte 0x06 gives 0x06 & 0x04 = 0x04 and
                        // fires.
                        if(data.length == 2 && data[0] == -1){
                            int fi = flag.getFlag();
                            if(fi == 0){
                                safeRunListenAction(flag.getAction(), data);
                                continue;
                            }
                            if(fi == (data[1] & fi)){
                                safeRunListenAction(flag.getAction(), data);
                                continue;
                            }
                        }
                        PLog.debug("Not listen action for {}", PHexKit.toHex(data));
                    }
                    // Leaving with excep true makes the do-while start a fresh round, with fails
                    // back at 0.
                    excep = true;
                    break;
                } catch (IOException e) {
                    // Each failure is followed by a 10 second pause, so reaching 20 failures takes
                    // over three minutes.
                    fails++;
                    PLog.error("Can not read data from device", e);
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    }catch (InterruptedException ignore){}
                }
            }
        }while (excep);
    }

    /**
     * Catches any exception from a callback, so one failing action does not end the read loop or
     * skip the remaining callbacks.
     */
    private void safeRunListenAction(ListenAction action, byte[] arguments){
        try {
            action.action(arguments);
        }catch (Exception e){
            PLog.error(e.getMessage(), e);
        }
    }
}
