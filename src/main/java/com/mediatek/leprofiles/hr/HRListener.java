/*
 * A callback that gets each parsed heart rate; malformed measurements never reach it.
 */
package com.mediatek.leprofiles.hr;

/**
 * Hears the watch's heart rate, in beats per minute.
 */
public interface HRListener {
    void onHeartRateChanged(int heartRate);
}
