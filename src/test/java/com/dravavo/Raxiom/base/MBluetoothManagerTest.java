/*
 * Checks that MBluetoothManager turns system Bluetooth broadcasts into BluetoothManagerListener
 * calls, but only between registerBluetooth and unregisterBluetooth. The listener appends one
 * string per call, with its arguments, to calls. The test then compares the whole list, in order,
 * with a single expected sequence. send runs the receivers before the next broadcast goes out,
 * which keeps the recorded order the same as the send order.
 */
package com.dravavo.Raxiom.base;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MBluetoothManagerTest {

    /**
     * Order matters: the final assertion compares the entire list, so a missing, extra or
     * reordered call fails the test.
     */
    private final List<String> calls = new ArrayList<String>();

    /**
     * acceptNewSocket is recorded too, but no broadcast here leads to it, so "socket" never
     * appears in the expected list.
     */
    private final BluetoothManagerListener listener = new BluetoothManagerListener() {
        public void searchNewDevice(BluetoothDevice device) {
            calls.add("found " + device.getAddress());
        }

        public void bluetoothNameChanged(String name) {
            calls.add("name " + name);
        }

        public void bluetoothOn() {
            calls.add("on");
        }

        public void bluetoothOff() {
            calls.add("off");
        }

        public void startScanDevice() {
            calls.add("scan started");
        }

        public void endScanDevice() {
            calls.add("scan ended");
        }

        public void scanModeChanged(int newMode, int oldMode) {
            calls.add("mode " + newMode + " from " + oldMode);
        }

        public void deviceBondStateChanged(BluetoothDevice device, int newState, int oldState) {
            calls.add("bond " + device.getAddress() + " " + newState + " from " + oldState);
        }

        public void acceptNewSocket(BluetoothSocket socket) {
            calls.add("socket");
        }
    };

    /**
     * Broadcasts are delivered on the main looper, so idling it is what makes the receiver run
     * before send returns.
     */
    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent state(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    @Test
    public void adapterBroadcastsBecomeListenerCallsWhileRegistered() {
        // The manager is given a real activity to register its receiver on.
        MBluetoothManager manager = new MBluetoothManager(Robolectric.setupActivity(Activity.class), listener);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        manager.registerBluetooth();
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The expected list has no entry for STATE_TURNING_ON, so only STATE_ON and STATE_OFF may
        // become calls, as "on" and "off".
        send(state(BluetoothAdapter.STATE_TURNING_ON));
        send(state(BluetoothAdapter.STATE_ON));
        send(state(BluetoothAdapter.STATE_OFF));
        // SCAN_MODE_CONNECTABLE_DISCOVERABLE is 23 and SCAN_MODE_CONNECTABLE is 21, which gives
        // "mode 23 from 21".
        send(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE));
        // BOND_BONDED is 12 and BOND_BONDING is 11, which gives the "12 from 11" entry.
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        send(new Intent(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED).putExtra(BluetoothAdapter.EXTRA_LOCAL_NAME, "Phone"));
        manager.unregisterBluetooth();
        // Sent after unregistering, so a second "scan started" must not appear. The list has to
        // end at "name Phone".
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));

        assertEquals(Arrays.asList("found 00:11:22:33:44:55", "scan started", "scan ended", "on", "off",
                "mode 23 from 21", "bond 00:11:22:33:44:55 12 from 11", "name Phone"), calls);
    }
}
