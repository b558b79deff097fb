/*
 * A singleton client that makes the connected watch alert by writing one byte to the Alert Level
 * characteristic of its Immediate Alert service, through the inherited write.
 */
package com.mediatek.leprofiles.fmppxp;

import com.mediatek.leprofiles.LeClient;
import com.mediatek.leprofiles.LeUuids;

/**
 * Find Me locator: makes the watch alert through its Immediate Alert service.
 */
public class FmpGattClientProxy extends LeClient {
    private static FmpGattClientProxy instance;

    public static synchronized FmpGattClientProxy getInstance() {
        if (instance == null) {
            instance = new FmpGattClientProxy();
        }
        return instance;
    }

    /**
     * Writes the mode as the watch's Alert Level: 0 none, 1 mild, 2 high.
     */
    public boolean findTarget(int mode) {
        // Only the low 8 bits of mode are sent, so 258 writes 2.
        return write(LeUuids.IMMEDIATE_ALERT_SERVICE, LeUuids.ALERT_LEVEL, new byte[]{(byte) mode});
    }
}
