/*
 * A callback that turns the Alert Level the watch wrote to the phone into a user-facing alert.
 */
package com.mediatek.leprofiles.fmppxp;

/**
 * Alerts the user when the watch writes an Alert Level to the phone: 0 stops, 1 mild, 2 high.
 */
public interface FmpServerAlerter {
    void alert(int level);
}
