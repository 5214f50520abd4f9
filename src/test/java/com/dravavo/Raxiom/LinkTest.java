/*
 * Drives BluetoothActivity over Phone's fake link and checks the whole link. It covers the scan
 * and connect path after GO, how a 4-byte state frame maps to power and strobe images and enables
 * the buttons, which bytes switches and dimmers send, the heartbeat, the connect_state tick
 * counters, and the reader thread's framing. Frames are either fed through toApp to the real
 * reader or passed straight to show_result through frame(). Bytes the app sends are read back from
 * sent, and command() skips the 0xde polls.
 */
package com.dravavo.Raxiom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;

import com.dravavo.trigger.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import controller.LightController;

public class LinkTest extends Phone {

    /**
     * Ordered power 1, strobe 1, power 2, and so on. The index i here is the i in the 0xe6 + 2*i
     * command bytes.
     */
    private static final int[] PORT_SWITCHES = {R.id.PORTButtonpower11, R.id.PORTButtonstrobe11,
            R.id.PORTButtonpower12, R.id.PORTButtonstrobe12, R.id.PORTButtonpower13, R.id.PORTButtonstrobe13,
            R.id.PORTButtonpower14, R.id.PORTButtonstrobe14};
    /**
     * Indexed by channel 0 to 3. Channel c's dimmer must send the band starting at 52*c.
     */
    private static final int[] PORT_DIMMERS = {R.id.PORTdim11, R.id.PORTdim12, R.id.PORTdim13, R.id.PORTdim14};
    private static final int[] PORT_POWER = {R.id.PORTpower11_image, R.id.PORTpower12_image,
            R.id.PORTpower13_image, R.id.PORTpower14_image};
    private static final int[] PORT_STROBE = {R.id.PORTstrobe11_image, R.id.PORTstrobe12_image,
            R.id.PORTstrobe13_image, R.id.PORTstrobe14_image};

    @Test
    public void goScansWithTheScanIconBlinkingUntilDiscoveryEnds() {
        launch();
        view(R.id.PORTGO1).performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals("Trigger\nHave Bonded", row(0));
        assertEquals("Connecting", text(R.id.PORTmainTextconnect));
        assertEquals(View.GONE, view(R.id.PORTGO1).getVisibility());
        // While discovery runs, a single connect_state tick has to change the scan icon.
        int icon = image(R.id.PORTmainACCscan);
        activity.connect_state();
        assertNotEquals(icon, image(R.id.PORTmainACCscan));

        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        icon = image(R.id.PORTmainACCscan);
        activity.connect_state();
        activity.connect_state();
        assertEquals(icon, image(R.id.PORTmainACCscan));
    }

    @Test
    public void findingTriggerConnectsToItAndShowsWhatItReports() throws Exception {
        new LightController(fromApp, toApp, 0x21).start();
        launch();
        view(R.id.PORTGO1).performClick();
        // A bonded device with another name doesn't stop discovery. Only finding "Trigger" ends it
        // and starts the connection.
        found(device("66:77:88:99:AA:BB", "Desk lamp", BluetoothDevice.BOND_BONDED));
        assertTrue(adapter.isDiscovering());
        found(trigger);
        assertFalse(adapter.isDiscovering());
        // Gives the heartbeat and the reader thread time to exchange a poll and a frame over the
        // fake link.
        run(1500);
        assertEquals("Connected", text(R.id.PORTmainTextconnect));
        assertEquals(R.drawable.ios7_switch_on, image(R.id.PORTpower11_image));
        assertEquals(R.drawable.ios7_switch_on, image(R.id.PORTstrobe12_image));
        assertEquals(R.drawable.ios7_switch_off, image(R.id.PORTpower12_image));
        assertTrue(view(R.id.PORTButtonpower11).isEnabled());
    }

    @Test
    public void framesFromTheControllerSetTheSwitches() throws Exception {
        launch();
        connect();
        // 0x48 sets bit 3 and bit 6. Bit c is power channel c and bit c+4 is strobe channel c, so
        // power 4 and strobe 3 turn on and the rest turn off.
        toApp.write(new byte[]{0, 0x48, 0x33, 0x11});
        toApp.flush();
        run(300);
        assertEquals(R.drawable.ios7_switch_on, image(R.id.PORTpower14_image));
        assertEquals(R.drawable.ios7_switch_on, image(R.id.PORTstrobe13_image));
        assertEquals(R.drawable.ios7_switch_off, image(R.id.PORTpower11_image));
        assertTrue(view(R.id.PORTButtonstrobe11).isEnabled());
    }

    @Test
    public void frameBitsMapToTheirOwnChannelsOnlyWhenValidAndByte3GatesTheButtons() {
        launch();
        for (int channel = 0; channel < 4; channel++) {
            // A single bit must light exactly one image. For channel 2, 0x04 turns on power 3 and
            // 0x40 turns on strobe 3.
            frame(1 << channel, 0x33, 0x11);
            assertSwitches(1 << channel);
            frame(0x10 << channel, 0x33, 0x11);
            assertSwitches(0x10 << channel);
        }
        // A validity byte of 0x32 instead of 0x33 leaves the state alone. Only the loop's last
        // frame, 0x10<<3 = 0x80 for strobe 4, is still shown.
        frame(0xff, 0x32, 0x11);
        assertSwitches(0x80);
        for (int id : PORT_SWITCHES) {
            assertTrue(view(id).isEnabled());
        }
        // A gate byte of 0x10 locks all eight buttons even in a valid frame.
        frame(0xff, 0x33, 0x10);
        for (int id : PORT_SWITCHES) {
            assertFalse(view(id).isEnabled());
        }
    }

    private void assertSwitches(int bitmask) {
        for (int channel = 0; channel < 4; channel++) {
            assertEquals(((bitmask >> channel) & 1) == 1 ? R.drawable.ios7_switch_on : R.drawable.ios7_switch_off,
                    image(PORT_POWER[channel]));
            assertEquals(((bitmask >> (channel + 4)) & 1) == 1 ? R.drawable.ios7_switch_on : R.drawable.ios7_switch_off,
                    image(PORT_STROBE[channel]));
        }
    }

    @Test
    public void switchesSendTheByteThatFlipsTheReportedStateThenAPoll() throws Exception {
        launch();
        connect();
        assertSwitchCommands(PORT_SWITCHES);
    }

    @Test
    public void dimmersSendTheirChannelsBand() throws Exception {
        launch();
        connect();
        assertDimmerBands(PORT_DIMMERS);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeSwitchesAndDimmersSendTheSameBytes() throws Exception {
        launch();
        connect();
        assertSwitchCommands(new int[]{R.id.LANDButtonpower11, R.id.LANDButtonstrobe11, R.id.LANDButtonpower12,
                R.id.LANDButtonstrobe12, R.id.LANDButtonpower13, R.id.LANDButtonstrobe13, R.id.LANDButtonpower14,
                R.id.LANDButtonstrobe14});
        assertDimmerBands(new int[]{R.id.LANDdim11, R.id.LANDdim12, R.id.LANDdim13, R.id.LANDdim14});
    }

    /** Buttons in the order power 1, strobe 1, power 2, ...: on bytes 0xe6, 0xe8, ..., off bytes one above. */
    private void assertSwitchCommands(int[] buttons) throws InterruptedException {
        // With everything off, each click sends its "on" byte and then a poll. For example, i = 3
        // (strobe 2) sends 0xe6 + 6 = 0xec, then 0xde.
        frame(0x00, 0x33, 0x11);
        for (int i = 0; i < 8; i++) {
            view(buttons[i]).performClick();
            assertEquals(0xe6 + 2 * i, command());
            assertEquals(Integer.valueOf(0xde), sent.poll());
        }
        // With everything on, the same clicks send the byte one above. Power 1 sends 0xe7 and
        // strobe 4 sends 0xf5.
        frame(0xff, 0x33, 0x11);
        for (int i = 0; i < 8; i++) {
            view(buttons[i]).performClick();
            assertEquals(0xe7 + 2 * i, command());
        }
    }

    private void assertDimmerBands(int[] dimmers) throws InterruptedException {
        for (int channel = 0; channel < 4; channel++) {
            SeekBar dimmer = (SeekBar) view(dimmers[channel]);
            // Channel c sends 52*c + (51 - progress), so each channel has its own band of 52
            // values. Channel 2 sends 155 at progress 0 and 104 at progress 51. Channel 3's band
            // ends at 207, below the 0xde poll and the switch bytes.
            assertEquals(51, dimmer.getMax());
            dimmer.setProgress(0);
            assertEquals(52 * channel + 51, command());
            dimmer.setProgress(51);
            assertEquals(52 * channel, command());
        }
    }

    @Test
    public void heartbeatPollsAndFramesApplyOutsideSetupOnly() throws Exception {
        launch();
        connect();
        sent.clear();
        // With nothing clicked, the heartbeat alone must send at least two bytes in 1.5 s.
        Thread.sleep(1500);
        assertTrue(sent.size() >= 2);
        view(R.id.PORTmainButtonsetup).performClick();
        toApp.write(new byte[]{0, 0x01, 0x33, 0x11});
        toApp.flush();
        run(600);
        sent.clear();
        Thread.sleep(1200);
        // Once setup is open, no bytes go out for 1.2 s. The frame fed before that must not close
        // setup either.
        assertTrue(sent.isEmpty());
        assertNotNull("setup stays open", view(R.id.PORTeditAAC11Name));
    }

    @Test
    public void connectedOnEachFlipAndConnectAfterFiveQuietTicks() {
        launch();
        // A frame counts as a flip, so the next tick shows Connected and hides GO.
        frame(0, 0x33, 0x11);
        activity.connect_state();
        assertEquals("Connected", text(R.id.PORTmainTextconnect));
        assertEquals(View.GONE, view(R.id.PORTGO1).getVisibility());
        for (int tick = 0; tick < 4; tick++) {
            activity.connect_state();
        }
        assertEquals("Connected", text(R.id.PORTmainTextconnect));
        // The fifth quiet tick after the flip drops back to Connect, and GO is shown and enabled
        // again.
        activity.connect_state();
        assertEquals("Connect", text(R.id.PORTmainTextconnect));
        assertEquals(View.VISIBLE, view(R.id.PORTGO1).getVisibility());
        assertTrue(view(R.id.PORTGO1).isEnabled());
    }

    @Test
    public void withBluetoothOffTheScanStopsAfterTenTicks() {
        launch();
        frame(0, 0x33, 0x11);
        activity.connect_state();
        view(R.id.PORTGO1).performClick();
        shadowOf(adapter).setEnabled(false);
        // With the adapter switched off after GO, the scan still shows Connecting after 13 ticks
        // and gives up on the next.
        for (int tick = 0; tick < 13; tick++) {
            activity.connect_state();
        }
        assertEquals("Connecting", text(R.id.PORTmainTextconnect));
        activity.connect_state();
        assertEquals("Connect", text(R.id.PORTmainTextconnect));
    }

    @Test
    public void readerPostsWholeFramesUntilTheStreamEnds() throws Exception {
        final List<byte[]> frames = new ArrayList<byte[]>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0x1234) frames.add((byte[]) msg.obj);
            }
        };
        // Nine bytes make two whole frames. readFully then hits end of stream on the ninth byte,
        // so that byte is never posted and the thread ends.
        byte[] stream = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        bluetoothMsgThread reader = new bluetoothMsgThread(new DataInputStream(new ByteArrayInputStream(stream)), handler);
        reader.start();
        reader.join(2000);
        assertFalse(reader.isAlive());
        // The posted messages are only delivered once the main looper runs.
        idle();
        assertEquals(2, frames.size());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, frames.get(0));
        assertArrayEquals(new byte[]{5, 6, 7, 8}, frames.get(1));
    }
}
