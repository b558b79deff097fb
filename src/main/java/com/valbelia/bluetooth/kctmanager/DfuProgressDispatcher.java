package com.valbelia.bluetooth.kctmanager;

import com.valbelia.bluetooth.BluetoothConnectionManager;
import com.valbelia.bluetooth.callback.IDFUProgressCallback;

import no.nordicsemi.android.dfu.DfuProgressListener;

/**
 * Adapts the Nordic DFU library's DfuProgressListener to IDFUProgressCallback. Every event is
 * handed to the manager's postTask instead of calling the callback directly, so the callback runs
 * wherever postTask runs it.
 */
public class DfuProgressDispatcher implements DfuProgressListener
{

    private IDFUProgressCallback callback;

    private BluetoothConnectionManager handler;

    public DfuProgressDispatcher(BluetoothConnectionManager handler, IDFUProgressCallback callback)
    {
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void onDeviceConnecting(final String deviceAddress)
    {
        // The parameters are final so the posted Runnable can capture them. The callback runs
        // later, not before this method returns.
        handler.postTask(new Runnable()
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
        handler.postTask(new Runnable()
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
        handler.postTask(new Runnable()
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
        handler.postTask(new Runnable()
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
        handler.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onEnablingDfuMode(deviceAddress);
            }
        });
    }

    /**
     * Values are forwarded by position. The second to sixth arguments reach the callback as
     * percent, speed, avgSpeed, currentPart and partsTotal, whatever the local parameter names
     * here say.
     */
    @Override
    public void onProgressChanged(final String deviceAddress, final int state, final float percent, final float speed, final int avgSpeed, final int currentPart)
    {
        handler.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onProgressChanged(deviceAddress, state, percent, speed, avgSpeed, currentPart);
            }
        });
    }

    @Override
    public void onFirmwareValidating(final String deviceAddress)
    {
        handler.postTask(new Runnable()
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
        handler.postTask(new Runnable()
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
        handler.postTask(new Runnable()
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
        handler.postTask(new Runnable()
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
        handler.postTask(new Runnable()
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
        // error, errorType and message are passed on unchanged; no translation happens here.
        handler.postTask(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onError(deviceAddress, error, errorType, message);
            }
        });
    }
}
