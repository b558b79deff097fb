/*
 * Receives each battery level that BasGattClientProxy reads or is notified of.
 */
package com.mediatek.leprofiles.bas;

/**
 * Hears the watch's battery level, in percent.
 */
public interface BatteryChangeListener {
    void onBatteryLevelChanged(int level);
}
