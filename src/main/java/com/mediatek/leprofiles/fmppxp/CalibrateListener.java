/*
 * One callback, tagged with the caller's request id, for a finished threshold calibration.
 */
package com.mediatek.leprofiles.fmppxp;

/**
 * Answers calibrateAlertThreshold with the polished RSSI, the alert threshold at this distance.
 */
public interface CalibrateListener {
    void onCalibrateFinished(long requestId, int threshold);
}
