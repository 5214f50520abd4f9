/*
 * Callbacks from MBluetoothManager. acceptNewSocket comes from the SPP server's own thread, and
 * the others come from its broadcast receiver on the main thread.
 */
package com.dravavo.Raxiom.base;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * What MBluetoothManager reports from the adapter's broadcasts and its SPP server.
 */
public interface BluetoothManagerListener {

    void searchNewDevice(BluetoothDevice device);

    void bluetoothNameChanged(String name);

    void bluetoothOn();

    void bluetoothOff();

    void startScanDevice();

    void endScanDevice();

    void scanModeChanged(int newMode, int oldMode);

    void deviceBondStateChanged(BluetoothDevice device, int newState, int oldState);

    void acceptNewSocket(BluetoothSocket socket);
}
