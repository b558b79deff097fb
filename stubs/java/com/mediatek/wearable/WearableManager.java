/*
 * Stand-in for MediaTek's wearable SDK, which no registry serves: only what this library calls,
 * plus the watch's side of the link (setWatch, receiveFromWatch) for the example and the tests.
 */
package com.mediatek.wearable;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The wearable link to one remote device. connect() moves it through STATE_CONNECTING to
 * STATE_CONNECTED when a watch answers at the remote device's address, else to
 * STATE_CONNECT_FAIL; disconnect() through STATE_DISCONNECTING back to STATE_NONE. Every listener
 * hears each change.
 */
public class WearableManager {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECT_FAIL = 4;
    public static final int STATE_CONNECT_LOST = 5;
    public static final int STATE_DISCONNECTING = 6;

    /**
     * The watch's side of the link.
     */
    public interface Watch {
        String getAddress();

        void onCommand(String cmd, byte[] data);
    }

    private static WearableManager instance;

    private final List<Controller> controllers = new ArrayList<>();
    private final List<WearableListener> listeners = new ArrayList<>();
    private BluetoothDevice remoteDevice;
    private Watch watch;
    private int state = STATE_NONE;

    public static synchronized WearableManager getInstance() {
        if (instance == null) {
            instance = new WearableManager();
        }
        return instance;
    }

    public synchronized void addController(Controller controller) {
        if (!controllers.contains(controller)) {
            controllers.add(controller);
        }
    }

    public synchronized void removeController(Controller controller) {
        controllers.remove(controller);
    }

    public synchronized void registerWearableListener(WearableListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterWearableListener(WearableListener listener) {
        listeners.remove(listener);
    }

    public synchronized void setRemoteDevice(BluetoothDevice device) {
        boolean changed = device != null && !device.equals(remoteDevice);
        remoteDevice = device;
        if (changed) {
            for (WearableListener listener : new ArrayList<>(listeners)) {
                listener.onDeviceChange(device);
            }
        }
    }

    public synchronized BluetoothDevice getRemoteDevice() {
        return remoteDevice;
    }

    public synchronized void connect() {
        if (remoteDevice == null || state == STATE_CONNECTING || state == STATE_CONNECTED) {
            return;
        }
        setState(STATE_CONNECTING);
        if (watch != null && watch.getAddress().equals(remoteDevice.getAddress())) {
            setState(STATE_CONNECTED);
        } else {
            setState(STATE_CONNECT_FAIL);
        }
    }

    public synchronized void disconnect() {
        if (state == STATE_NONE || state == STATE_DISCONNECTING) {
            return;
        }
        setState(STATE_DISCONNECTING);
        setState(STATE_NONE);
    }

    private void setState(int newState) {
        int oldState = state;
        state = newState;
        for (WearableListener listener : new ArrayList<>(listeners)) {
            listener.onConnectChange(oldState, newState);
        }
    }

    /**
     * Puts a watch at its address; null takes it away, which loses a link to it.
     */
    public synchronized void setWatch(Watch watch) {
        this.watch = watch;
        if (watch == null && state == STATE_CONNECTED) {
            setState(STATE_CONNECT_LOST);
        }
    }

    synchronized void sendToWatch(String cmd, byte[] data) {
        if (state == STATE_CONNECTED && watch != null) {
            watch.onCommand(cmd, data);
        }
    }

    /**
     * What the watch sends reaches every controller while the link is up.
     */
    public synchronized void receiveFromWatch(byte[] data) {
        if (state != STATE_CONNECTED) {
            return;
        }
        for (Controller controller : new ArrayList<>(controllers)) {
            controller.onReceive(data);
        }
    }
}
