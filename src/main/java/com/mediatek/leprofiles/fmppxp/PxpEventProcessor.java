/*
 * A callback an app sets to take its own action when a proximity range alert is raised.
 */
package com.mediatek.leprofiles.fmppxp;

/**
 * An app's own handling of a proximity range alert.
 */
public interface PxpEventProcessor {
    void onRangeAlert(int alertType);
}
