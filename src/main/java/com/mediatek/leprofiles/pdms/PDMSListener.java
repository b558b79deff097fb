/*
 * A callback that gets a copy of each raw pedometer notification, left unparsed.
 */
package com.mediatek.leprofiles.pdms;

/**
 * Hears the data of the watch's pedometer.
 */
public interface PDMSListener {
    void onPDMSDataChanged(byte[] data);
}
