package controller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the four-channel light controller, the Bluetooth device named "Trigger" at the
 * far end of the app's SPP socket. It reads the app's one-byte commands from one stream and
 * answers polls with state frames on the other:
 * 0xde polls and gets {0x00, bitmask, 0x33, 0x11} back, bits 0-3 the power of channels 1-4 and
 * bits 4-7 their strobe; from 0xe6 each channel takes four bytes in turn (power on, power off,
 * strobe on, strobe off); 0-207 set a dimmer, 52 values a channel, highest byte darkest.
 */
public class LightController extends Thread {

    private final InputStream commands;
    private final OutputStream frames;
    private int bitmask;
    /** Dimmer level of each channel, 0 to 51. */
    private final int[] levels = {51, 51, 51, 51};

    public LightController(InputStream commands, OutputStream frames, int bitmask) {
        this.commands = commands;
        this.frames = frames;
        this.bitmask = bitmask;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            int command;
            while ((command = commands.read()) != -1) {
                if (command == 0xde) {
                    frames.write(new byte[]{0x00, (byte) bitmask, 0x33, 0x11});
                    frames.flush();
                } else if (command >= 0xe6 && command <= 0xf5) {
                    int channel = (command - 0xe6) / 4;
                    int action = (command - 0xe6) % 4;
                    int bit = 1 << (action < 2 ? channel : channel + 4);
                    bitmask = action % 2 == 0 ? bitmask | bit : bitmask & ~bit;
                } else if (command <= 207) {
                    levels[command / 52] = 51 - command % 52;
                }
            }
        } catch (IOException e) {
            // the app closed its end
        }
    }
}
