/*
 * Wraps the default Bluetooth adapter for a single activity. Calls from the activity go straight
 * to the adapter, to the device, or out as system request intents. Results come back as
 * broadcasts, which the receiver maps to BluetoothManagerListener calls, but only between
 * registerBluetooth and unregisterBluetooth. The client socket and the server record share one
 * UUID, so either side can meet a peer using the same profile. The server is a background loop
 * that hands on each accepted socket until accept fails.
 */
package com.dravavo.Raxiom.base;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The phone's Bluetooth adapter as the activity uses it: discovery, bonding, the SPP socket to a
 * device, an SPP server, and the adapter's broadcasts turned into listener calls.
 */
public class MBluetoothManager {

    /**
     * Used by both connectBySPPUUID and initServer, so the outgoing socket and the listening
     * record match.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Activity activity;
    private final BluetoothManagerListener listener;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read for every action. It is null for adapter-level actions that carry no device.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                listener.searchNewDevice(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                listener.startScanDevice();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                listener.endScanDevice();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only ON and OFF reach the listener. The TURNING_ON and TURNING_OFF states and a
                // missing extra, which defaults to ERROR, are dropped.
                if (state == BluetoothAdapter.STATE_ON) {
                    listener.bluetoothOn();
                } else if (state == BluetoothAdapter.STATE_OFF) {
                    listener.bluetoothOff();
                }
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                // Missing mode extras arrive as BluetoothAdapter.ERROR.
                listener.scanModeChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR),
                        intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.ERROR));
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                listener.deviceBondStateChanged(device,
                        intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR),
                        intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR));
            } else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
                listener.bluetoothNameChanged(intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME));
            }
        }
    };

    public MBluetoothManager(Context context, BluetoothManagerListener listener) {
        // The context must be an Activity, or this throws ClassCastException. It is needed for
        // startActivityForResult and for registering the receiver.
        this.activity = (Activity) context;
        this.listener = listener;
    }

    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    /** Asks the user to turn Bluetooth on; the answer comes back to onActivityResult as code 0. */
    public void enable() {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
    }

    public void disable() {
        adapter.disable();
    }

    public void searchDevice() {
        adapter.startDiscovery();
    }

    public void cancelDiscovery() {
        adapter.cancelDiscovery();
    }

    public List<BluetoothDevice> getBondDevices() {
        // A new list filled from the bonded set, so the caller may change it freely. Its order is
        // the set's iteration order.
        return new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
    }

    public void pair(BluetoothDevice device) {
        device.createBond();
    }

    /** removeBond is hidden from apps, so it is called by name. */
    public void unpair(BluetoothDevice device) throws Exception {
        // Any failure surfaces as the thrown Exception, for example NoSuchMethodException or
        // InvocationTargetException.
        device.getClass().getMethod("removeBond").invoke(device);
    }

    /**
     * Reports only whether the adapter is on.
     */
    public boolean isSearch() {
        return adapter.isEnabled();
    }

    public boolean isDiscovery() {
        // True when the adapter is on and not already connectable and discoverable. Asking to be
        // discoverable would then change something.
        return adapter.isEnabled() && adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
    }

    public void setBluetoothDiscovering(int seconds) {
        // The system asks the user. No result is requested, so nothing reports back except the
        // SCAN_MODE_CHANGED broadcast.
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, seconds));
    }

    /** An SPP socket to the device, not yet connected; null when it can't be made. */
    public BluetoothSocket connectBySPPUUID(BluetoothDevice device) {
        try {
            // The socket is not connected yet, and the caller must connect it.
            return device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            return null;
        }
    }

    /** Listens for SPP connections and hands each one to acceptNewSocket, until the server fails. */
    public void initServer() throws IOException {
        final BluetoothServerSocket server = adapter.listenUsingRfcommWithServiceRecord("SPP", SPP_UUID);
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // accept blocks until a peer connects. The listener runs on this thread,
                        // so any view work there has to be posted to the main thread.
                        listener.acceptNewSocket(server.accept());
                    }
                } catch (IOException e) {
                    // The first IOException, such as the server socket being closed, ends the loop
                    // for good. initServer has to be called again to listen.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void registerBluetooth() {
        // Holds the same seven actions that onReceive handles. An action left out here never
        // reaches the listener.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        activity.registerReceiver(receiver, filter);
    }

    public void unregisterBluetooth() {
        // Only valid after registerBluetooth. Android throws IllegalArgumentException for a
        // receiver that isn't registered.
        activity.unregisterReceiver(receiver);
    }
}
