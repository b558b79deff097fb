/*
 * A singleton proximity client that writes Alert Level bytes to the watch's Link Loss and
 * Immediate Alert services and turns RSSI reads into alert thresholds. calibrateAlertThreshold
 * stores a listener and a request id, then starts a remote RSSI read. The onRemoteRssi callback
 * takes that pending listener, polishes the reading with the policy set by
 * setRssiPolisherParameters, and reports the result. All mutable state is guarded by the instance
 * lock, and the listener and processor callbacks run after the lock is released.
 */
package com.mediatek.leprofiles.fmppxp;

import android.content.Context;

import com.mediatek.leprofiles.LeClient;
import com.mediatek.leprofiles.LeUuids;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Proximity monitor: sets the watch's Link Loss level, alerts it through Immediate Alert, and
 * calibrates the alert threshold from the link's RSSI.
 */
public class PxpGattClientProxy extends LeClient {
    /**
     * RSSI polisher policies: the reading as it is, or the mean of the last policyParam readings.
     */
    public static final int RSSI_POLICY_NONE = 0;
    public static final int RSSI_POLICY_AVERAGE = 1;

    private static PxpGattClientProxy instance;

    private boolean alertEnabled;
    private boolean lossReconnect;
    private int maxLossTime;
    private int disconnectToFmpTime;
    private boolean rssiFilterSupported;
    private int rssiSamplePeriod;
    private int rssiFilterSize;

    private int rssiPolicy = RSSI_POLICY_NONE;
    private int policyParam;
    private float pathLossAdditiveFactor;
    /**
     * The sliding window for the averaging policy, oldest reading first; after each reading is
     * added it holds at most policyParam readings.
     */
    private final Deque<Integer> rssiReadings = new ArrayDeque<>();

    private PxpEventProcessor processor;
    private CalibrateListener calibrateListener;
    /**
     * Only one calibration is pending at a time: a second call before the RSSI arrives replaces
     * the listener and id, and the first caller hears nothing.
     */
    private long calibrateRequestId;

    public static synchronized PxpGattClientProxy getInstance(Context context) {
        if (instance == null) {
            instance = new PxpGattClientProxy();
        }
        return instance;
    }

    public boolean stopRemoteAlert() {
        // Writing level 0 to Immediate Alert stops the watch's alert.
        return write(LeUuids.IMMEDIATE_ALERT_SERVICE, LeUuids.ALERT_LEVEL, new byte[]{0});
    }

    /**
     * Writes the watch's Link Loss level (high when the alert is enabled, else none) and keeps the
     * other values.
     */
    public synchronized boolean setPxpParameters(boolean alertEnable, boolean lossReconnect, int maxLossTime,
                                                 int disconnectToFmpTime, boolean supportRssiFilter,
                                                 int rssiSamplePeriod, int rssiFilterSize) {
        this.alertEnabled = alertEnable;
        this.lossReconnect = lossReconnect;
        this.maxLossTime = maxLossTime;
        this.disconnectToFmpTime = disconnectToFmpTime;
        this.rssiFilterSupported = supportRssiFilter;
        this.rssiSamplePeriod = rssiSamplePeriod;
        this.rssiFilterSize = rssiFilterSize;
        // Link Loss gets level 2 when alerting is enabled and level 0 otherwise; the other
        // arguments are only stored.
        return write(LeUuids.LINK_LOSS_SERVICE, LeUuids.ALERT_LEVEL, new byte[]{(byte) (alertEnable ? 2 : 0)});
    }

    public synchronized void setRssiPolisherParameters(int rssiPolicy, int policyParam, float pathLossAdditiveFactor) {
        this.rssiPolicy = rssiPolicy;
        this.policyParam = policyParam;
        this.pathLossAdditiveFactor = pathLossAdditiveFactor;
        // Clearing the window keeps readings taken under an old policy or window size out of the
        // next average.
        rssiReadings.clear();
    }

    public synchronized void setCustomerPxpEventProcessor(PxpEventProcessor processor) {
        this.processor = processor;
    }

    /**
     * Tells the app's processor, when one is set, and writes the alert type as the watch's Alert
     * Level.
     */
    public boolean rangeAlertNotifyUxAndInformRemote(int alertType) {
        PxpEventProcessor p;
        synchronized (this) {
            p = processor;
        }
        // The processor hears the alert before the write starts, and is called without the lock
        // held.
        if (p != null) {
            p.onRangeAlert(alertType);
        }
        // alertType is truncated to its low byte to form the Alert Level.
        return write(LeUuids.IMMEDIATE_ALERT_SERVICE, LeUuids.ALERT_LEVEL, new byte[]{(byte) alertType});
    }

    /**
     * Reads the link's RSSI; the listener gets it polished, with the request id.
     */
    public synchronized boolean calibrateAlertThreshold(CalibrateListener listener, long requestId) {
        calibrateListener = listener;
        calibrateRequestId = requestId;
        // The threshold is not returned here; it arrives later through onRemoteRssi.
        return readRemoteRssi();
    }

    @Override
    protected void onRemoteRssi(int rssi) {
        CalibrateListener listener;
        long requestId;
        int threshold;
        synchronized (this) {
            listener = calibrateListener;
            requestId = calibrateRequestId;
            // Clearing the listener makes each calibration report only once. An RSSI that arrives
            // with no pending request is still polished into the window, but is reported to
            // nobody.
            calibrateListener = null;
            threshold = polish(rssi);
        }
        if (listener != null) {
            listener.onCalibrateFinished(requestId, threshold);
        }
    }

    private int polish(int rssi) {
        float value = rssi;
        // The averaging policy with a window of 0 or less falls back to the raw reading and leaves
        // the window untouched.
        if (rssiPolicy == RSSI_POLICY_AVERAGE && policyParam > 0) {
            rssiReadings.addLast(rssi);
            while (rssiReadings.size() > policyParam) {
                rssiReadings.removeFirst();
            }
            float sum = 0;
            for (int r : rssiReadings) {
                sum += r;
            }
            // For example, a window of 3 holding -60, -70 and -80 drops -60 when -90 arrives,
            // giving a mean of -80.
            value = sum / rssiReadings.size();
        }
        // The path loss factor is added after averaging, then the sum is rounded half up: -80 plus
        // 2.5 is -77.5, which Math.round makes -77.
        return Math.round(value + pathLossAdditiveFactor);
    }
}
