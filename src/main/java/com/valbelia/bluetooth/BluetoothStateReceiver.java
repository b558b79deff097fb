/*
 * Receives adapter state broadcasts and asks the manager to disconnect once Bluetooth reaches the
 * off state.
 */
package com.valbelia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered while listeners are: when Bluetooth goes off, the link to the watch is down, and the
 * manager drops it and tells its listeners.
 */
class BluetoothStateReceiver extends BroadcastReceiver {
    private static final String TAG = BluetoothStateReceiver.class.getSimpleName();

    private final BluetoothConnectionManager manager;

    BluetoothStateReceiver(Context context, BluetoothConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }

        // A broadcast without the state extra reads as ERROR and is only logged.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        Log.d(TAG, "bluetooth state: " + state);
        // Turning-off and all other states are only logged; the disconnect waits for STATE_OFF.
        if (state == BluetoothAdapter.STATE_OFF) {
            manager.disconnect();
        }
    }
}
