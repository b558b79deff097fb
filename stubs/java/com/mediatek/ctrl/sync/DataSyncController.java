/*
 * Stand-in for MediaTek's wearable SDK, which no registry serves: only what this library calls.
 */
package com.mediatek.ctrl.sync;

import android.content.Context;

import com.mediatek.wearable.Controller;

/**
 * The controller that syncs the watch's data; this library only adds and removes it.
 */
public class DataSyncController extends Controller {
    private static DataSyncController instance;

    private DataSyncController() {
        super("DataSyncController");
    }

    public static synchronized DataSyncController getInstance(Context context) {
        if (instance == null) {
            instance = new DataSyncController();
        }
        return instance;
    }
}
