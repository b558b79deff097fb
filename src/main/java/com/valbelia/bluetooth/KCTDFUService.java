/*
 * A DFU service subclass whose only change is choosing which activity its progress notification
 * opens: the host app's launcher activity, found at run time.
 */
package com.valbelia.bluetooth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that updates a watch's firmware; declared in the library's manifest.
 */
public class KCTDFUService extends DfuBaseService {
    private static final String TAG = KCTDFUService.class.getSimpleName();

    /**
     * The DFU notification opens the host app's launcher activity.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Without a launcher intent or component, the method logs a warning and returns null.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            Log.w(TAG, "no launcher activity in " + getPackageName());
            return null;
        }
        try {
            // asSubclass throws ClassCastException when the launcher class is not an Activity;
            // that case and a missing class both give null.
            return Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            Log.w(TAG, "launcher activity not loadable: " + component.getClassName(), e);
            return null;
        }
    }
}
