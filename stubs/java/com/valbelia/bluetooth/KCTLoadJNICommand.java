/*
 * Stand-in for the bridge to the maker's native library, whose values can't be had. It carries
 * none of them: each value comes from a Java system property, and the defaults point at a download
 * server on this machine (stubs/host's DownloadServer).
 */
package com.valbelia.bluetooth;

import android.text.TextUtils;

/**
 * Settings:
 * kct.server      base URL of the download server, default http://127.0.0.1:8080
 * kct.dfu.url     firmware query, to which the caller appends a timestamp
 * kct.flash.url   the flash data file
 * kct.agps.url    AGPS query, to which ?index=N is added
 * kct.magic       the secret that signUrl appends before hashing
 * kct.data.N      the data values of index N, comma separated
 */
public class KCTLoadJNICommand {
    /**
     * The firmware query's JSON keys.
     */
    public static final String KEY_VERSION = "version";
    public static final String KEY_URL = "url";

    private static KCTLoadJNICommand instance;

    public static synchronized KCTLoadJNICommand getInstance() {
        if (instance == null) {
            instance = new KCTLoadJNICommand();
        }
        return instance;
    }

    private static String server() {
        return System.getProperty("kct.server", "http://127.0.0.1:8080");
    }

    public String getDFUCommand() {
        return System.getProperty("kct.dfu.url", server() + "/firmware?timestamp=");
    }

    public String getDFUVersion() {
        return KEY_VERSION;
    }

    public String getDFUData() {
        return KEY_URL;
    }

    public String getFlashData() {
        return System.getProperty("kct.flash.url", server() + "/files/flash.bin");
    }

    public String getAGPSDataUrl(int index) {
        return System.getProperty("kct.agps.url", server() + "/agps") + "?index=" + index;
    }

    public String getMagic() {
        return System.getProperty("kct.magic", "");
    }

    /**
     * The values set for an index, or null when none are.
     */
    public int[] getData0(int index) {
        String value = System.getProperty("kct.data." + index);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        String[] parts = value.split(",");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }
}
