/*
 * Forwards each firmware-update event from the DFU library's DfuProgressListener to an
 * IDFUProgressCallback, one-to-one and with the same arguments. Each listener method wraps its
 * call in a Runnable and hands it to BluetoothConnectionManager.postTask instead of invoking the
 * callback directly. The callback therefore runs wherever the manager executes posted tasks, not
 * inside the library's call. The dispatcher keeps no state beyond the two references given to its
 * constructor.
 */
package com.valbelia.bluetooth.kctmanager;

import com.valbelia.bluetooth.BluetoothConnectionManager;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;

import no.nordicsemi.android.dfu.DfuProgressListener;

public class DfuProgressDispatcher implements DfuProgressListener
{

    private IDFUProgressCallback callback;

    private BluetoothConnectionManager manager;

    /**
     * Neither argument is checked. A null manager makes every event throw at once, and a null
     * callback makes each posted task throw when it runs.
     */
    public DfuProgressDispatcher(BluetoothConnectionManager manager, IDFUProgressCallback callback)
    {
        this.callback = callback;
        this.manager = manager;
    }

    @Override
    public void onDeviceConnecting(final String deviceAddress)
    {
        manager.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onDeviceConnecting(deviceAddress);
            }
        });
    }

    @Override
    public void onDeviceConnected(final String deviceAddress)
    {
        manager.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onDeviceConnected(deviceAddress);
            }
        });
    }

    @Override
    public void onDfuProcessStarting(final String deviceAddress)
    {
        manager.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onDfuProcessStarting(deviceAddress);
            }
        });
    }

    @Override
    public void onDfuProcessStarted(final String deviceAddress)
    {
        manager.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onDfuProcessStarted(deviceAddress);
            }
        });
    }

    @Override
    public void onEnablingDfuMode(final String deviceAddress)
    {
        manager.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onEnablingDfuMode(deviceAddress);
            }
        });
    }

    @Override
    public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal)
    {
        manager.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            }
        });
    }

    @Override
    public void onFirmwareValidating(final String deviceAddress)
    {
        manager.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onFirmwareValidating(deviceAddress);
            }
        });
    }

    @Override
    public void onDeviceDisconnecting(final String deviceAddress)
    {
        manager.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onDeviceDisconnecting(deviceAddress);
            }
        });
    }

    @Override
    public void onDeviceDisconnected(final String deviceAddress)
    {
        manager.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onDeviceDisconnected(deviceAddress);
            }
        });
    }

    @Override
    public void onDfuCompleted(final String deviceAddress)
    {
        manager.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onDfuCompleted(deviceAddress);
            }
        });
    }

    @Override
    public void onDfuAborted(final String deviceAddress)
    {
        manager.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onDfuAborted(deviceAddress);
            }
        });
    }

    @Override
    public void onError(final String deviceAddress, final int error, final int errorType, final String message)
    {
        manager.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onError(deviceAddress, error, errorType, message);
            }
        });
    }
}
