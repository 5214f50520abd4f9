package com.dravavo.Raxiom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavo.trigger.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The phone around the app: Bluetooth on, the controller "Trigger" bonded, and the SPP link that
 * the app's socket gets. Each byte the app writes lands in sent at once, from whichever thread
 * (the socket's own pipe wakes its reader only once a second, and breaks when a writing thread
 * ends); fromApp reads them in turn. What toApp is fed, the app reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Phone {

    protected BluetoothAdapter adapter;
    protected BluetoothDevice trigger;
    protected final BlockingQueue<Integer> sent = new LinkedBlockingQueue<Integer>();
    protected final InputStream fromApp = new InputStream() {
        @Override
        public int read() throws IOException {
            try {
                // take blocks until the app writes. An interrupt becomes an IOException, so a
                // reader sees a failed stream.
                return sent.take();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    };
    protected PipedOutputStream toApp;
    protected BluetoothActivity activity;

    @Before
    public void setUpPhone() throws IOException {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        trigger = device("00:11:22:33:44:55", "Trigger", BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(trigger));
        ShadowBluetoothSocket link = shadowOf(trigger.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        link.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                // The byte is masked to 0..255, so a written 0xde, which is -34 as a byte, is
                // queued as 222 and matches the tests.
                sent.add(b & 0xff);
            }
        });
        // Whatever is written here is what the app's socket input returns.
        toApp = link.getInputStreamFeeder();
    }

    /**
     * The app's heartbeat never ends; without a handler it posts nothing and polls no more. Runs
     * after each test, and in launch for the activity that the new one replaces.
     */
    @After
    public void stopHeartbeat() {
        if (activity != null) activity.statehandler = null;
    }

    protected static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    protected BluetoothActivity launch() {
        stopHeartbeat();
        // setup runs create, start and resume, so the list is bound before the test touches it.
        activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
        return activity;
    }

    protected static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so nothing arrives until it is idled.
        idle();
    }

    /** Discovery reports the device, as the system would. */
    protected static void found(BluetoothDevice device) {
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for about the given time, so the heartbeat and the reader get through. */
    protected static void run(int millis) throws InterruptedException {
        // millis / 50 rounds down. For example, run(1500) makes 30 rounds of idle plus 50 ms
        // sleep, then idles once more.
        for (int i = 0; i < millis / 50; i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    /** Go, then discovery finds "Trigger" and the app connects; returns once its first poll is out. */
    protected void connect() throws InterruptedException {
        // The Go button's id depends on the layout the orientation picked.
        view(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? R.id.LANDGO1 : R.id.PORTGO1).performClick();
        found(trigger);
        // The first poll must come within 5 s; otherwise poll returns null and the assert fails.
        assertEquals(Integer.valueOf(0xde), sent.poll(5, TimeUnit.SECONDS));
    }

    /** A state frame as the reader thread hands it on: {any, bitmask, validity, gate}. */
    protected void frame(int bitmask, int valid, int gate) {
        // This calls show_result directly on the test thread, skipping the reader thread and the
        // handler.
        activity.show_result(new byte[]{0, (byte) bitmask, (byte) valid, (byte) gate}, 4);
    }

    /** The next byte the app sends that is not a poll. */
    protected int command() throws InterruptedException {
        Integer b;
        do {
            b = sent.poll(5, TimeUnit.SECONDS);
            // This check comes before the loop condition, because comparing a null Integer with
            // 0xde would unbox it and throw.
            assertNotNull("nothing sent", b);
        } while (b == 0xde);
        return b;
    }

    /** The text of the device list's row. */
    protected String row(int position) {
        return ((ItemAdapter) activity.menuListView.getAdapter().getItem(position)).text;
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Which drawable resource an ImageView shows. */
    protected int image(int id) {
        // This gives the resource id the drawable was loaded from, which tests compare to
        // R.drawable values.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }
}
