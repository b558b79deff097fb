/*
 * Wraps one scan result so the app can list, compare and de-duplicate found watches. The
 * constructors capture the device, the resolved name, the RSSI and the type, and the getters
 * expose them. Equality is keyed on address plus type, so the same watch reported by two scans
 * collapses into one entry, while one address seen as both types stays two.
 */
package com.valbelia.bluetooth.bean;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valbelia.android.le.ScanRecord;

/**
 * A watch found by a scan: the device, its name, the signal strength and its type (1 BLE,
 * 2 MediaTek wearable).
 */
public class BluetoothLeDevice {
    /**
     * A watch in DFU mode advertises a name like this.
     */
    private static final String DFU_NAME = "DfuTarg";

    @NonNull
    private final BluetoothDevice device;
    @Nullable
    private final String name;
    private final int rssi;
    private final int deviceType;

    public BluetoothLeDevice(@NonNull BluetoothDevice device, @Nullable String name, int rssi, @Nullable byte[] scanRecord, int deviceType) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.deviceType = deviceType;
    }

    public BluetoothLeDevice(@NonNull BluetoothDevice device, @Nullable String name, int rssi, @Nullable ScanRecord scanRecord, int deviceType) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
        this.deviceType = deviceType;
    }

    /**
     * The name is the advertised one, or the device's own when none was advertised.
     */
    public BluetoothLeDevice(@NonNull BluetoothDevice device, int rssi, @Nullable ScanRecord scanRecord, int deviceType) {
        // The fallback device.getName() may itself return null, which is why the name field and
        // getName() are nullable.
        this(device, scanRecord == null || scanRecord.getDeviceName() == null ? device.getName() : scanRecord.getDeviceName(),
                rssi, scanRecord, deviceType);
    }

    @NonNull
    public BluetoothDevice getDevice() {
        return device;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    @NonNull
    public String getAddressString() {
        return device.getAddress();
    }

    public boolean isDfuMode() {
        // This is a substring match, so any name that contains the marker counts. A null name is
        // never DFU mode.
        return name != null && name.contains(DFU_NAME);
    }

    /**
     * The same watch: the same address and the same type.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BluetoothLeDevice)) {
            return false;
        }
        BluetoothLeDevice other = (BluetoothLeDevice) o;
        // Both the type and the address must match. For example, the same address under type 1 and
        // under type 2 gives two different entries.
        return deviceType == other.deviceType && getAddressString().equals(other.getAddressString());
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal devices hash alike, as HashSet and HashMap
        // require.
        return getAddressString().hashCode() * 31 + deviceType;
    }
}
