package com.dravavo.Raxiom;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the controller's 4-byte state frames and posts each one to the handler as what 0x1234,
 * until the stream ends or fails.
 */
public class bluetoothMsgThread extends Thread {

    private final DataInputStream in;
    private final Handler handler;

    public bluetoothMsgThread(DataInputStream in, Handler handler) {
        this.in = in;
        this.handler = handler;
    }

    @Override
    public void run() {
        try {
            while (true) {
                // A new array is made for each frame because the handler keeps this very array and
                // reads it later on its own thread. Reusing one buffer would let the next read
                // overwrite it.
                byte[] frame = new byte[4];
                // This blocks until all 4 bytes are in. A stream that ends mid-frame throws
                // EOFException, so a partial frame is never posted.
                in.readFully(frame);
                handler.obtainMessage(0x1234, frame).sendToTarget();
            }
        } catch (IOException e) {
            // end of stream or a closed socket: the link is gone
        }
    }
}
