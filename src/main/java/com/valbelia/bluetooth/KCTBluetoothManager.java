/*
 * A facade over one BluetoothConnectionManager built from the application context. Every public
 * method calls the matching manager method and returns its result, or throws its exception,
 * unchanged. Each KCTBluetoothManager creates its own manager, so the listener, scanning,
 * connection, command, DFU and AGPS calls all reach that one manager. release hands teardown to
 * it.
 */
package com.valbelia.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valbelia.bluetooth.bean.BluetoothLeDevice;
import com.valbelia.bluetooth.callback.ConnectionStateCallback;
import com.valbelia.bluetooth.callback.IConnectListener;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;

import java.io.File;

/**
 * The library's public start: an app makes one with its Context and reaches every job through it.
 * Each method passes straight on to the BluetoothConnectionManager it creates.
 */
public class KCTBluetoothManager {
    /**
     * Package-private, so other classes in this package can reach the manager directly.
     */
    final BluetoothConnectionManager manager;

    public KCTBluetoothManager(@NonNull Context context) {
        // The application context is passed on, so the manager holds no activity context even when
        // an activity is given here.
        manager = new BluetoothConnectionManager(context.getApplicationContext());
    }

    public void addConnectListener(@NonNull IConnectListener listener) {
        manager.addConnectListener(listener);
    }

    public void removeConnectListener(@NonNull IConnectListener listener) {
        manager.removeConnectListener(listener);
    }

    public void scanDevice(boolean scanning) {
        // true or false is handed to setScanning as given; starting or stopping is left to the
        // manager.
        manager.setScanning(scanning);
    }

    public boolean connect(BluetoothLeDevice device) {
        return manager.connect(device);
    }

    public void disconnect() {
        manager.disconnect();
    }

    /**
     * @param response whether the watch's reply is waited for
     * @param timeout  ms to wait, or null for the command's own
     */
    public boolean sendCommand_a2d(byte[] data, boolean response, @Nullable Long timeout) {
        // A null timeout leaves the wait to the command's own default; the boolean returned is the
        // manager's result.
        return manager.sendData(data, response, timeout);
    }

    public void setStateCallback(boolean ack, ConnectionStateCallback callback) {
        manager.setStateCallback(ack, callback);
    }

    public boolean addDevice(BluetoothDevice device) {
        return manager.addDevice(device);
    }

    public boolean removeDevice(BluetoothDevice device) {
        return manager.removeDevice(device);
    }

    public int getConnectState() {
        return manager.getConnectState();
    }

    public BluetoothDevice getConnectedDevice() {
        return manager.getConnectedDevice();
    }

    public int getDeviceType() {
        return manager.getDeviceType();
    }

    /**
     * The MTU of the BLE link.
     */
    public int getLeConnectState() {
        return manager.getMtu();
    }

    /**
     * This and the other DFU, flash and AGPS getters pass on any exception from the manager, so
     * callers must catch it.
     */
    public String getDfuVersion(int timestamp) throws Exception {
        return manager.getDfuVersion(timestamp);
    }

    public String getDfuDataString(int timestamp) throws Exception {
        return manager.getDfuDataString(timestamp);
    }

    public byte[] getDfuDataBytes(int timestamp) throws Exception {
        return manager.getDfuDataBytes(timestamp);
    }

    public byte[] getFlashData() throws Exception {
        return manager.getFlashData();
    }

    public int getAgpsIndex() {
        return manager.getAgpsIndex();
    }

    public byte[] getCurrentAgpsData() throws Exception {
        return manager.getCurrentAgpsData();
    }

    public byte[] fetchAgpsData(int index) throws Exception {
        return manager.fetchAgpsData(index);
    }

    public int[] getDataValues(int index) {
        return manager.getDataValues(index);
    }

    public KCTDFUServiceController startDfu(@Nullable Uri uri, @Nullable File file, @NonNull String deviceAddress,
                                            boolean foregroundService) {
        // The returned controller wraps the update the manager starts, for pausing, resuming or
        // aborting it.
        return manager.startDfu(uri, file, deviceAddress, foregroundService);
    }

    public KCTDFUServiceController startDfuForDevice(@Nullable Uri uri, @Nullable File file, @NonNull BluetoothDevice device,
                                                     boolean foregroundService) {
        return manager.startDfuForDevice(uri, file, device, foregroundService);
    }

    public void registerDfuProgress(IDFUProgressCallback callback) {
        manager.registerDfuProgress(callback);
    }

    public void unregisterDfuProgress() {
        manager.unregisterDfuProgress();
    }

    public void release() {
        manager.release();
    }
}
