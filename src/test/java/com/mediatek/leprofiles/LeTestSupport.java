/*
 * Resets the LE framework's static state between tests and waits for its startup to finish. reset
 * first disconnects LeClient while the listed classes still hold their instances. It then nulls
 * each class's static instance field by reflection and empties LeClient's static clients list, so
 * the next manager runs a fresh init. awaitInit polls until the manager's bluetoothStateListener
 * field is set.
 */
package com.mediatek.leprofiles;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Puts the LE framework's singletons back as they were before the first init, and waits for
 * LeInitThread.
 */
final class LeTestSupport {
    /**
     * Resolved by Class.forName in reset; each class must declare a static field named instance,
     * or getDeclaredField throws and reset stops partway through the list.
     */
    private static final String[] SINGLETONS = {
            "com.mediatek.leprofiles.LocalBluetoothLEManager",
            "com.mediatek.leprofiles.PxpFmStatusRegister",
            "com.mediatek.leprofiles.fmppxp.FmpGattServerProxy",
            "com.mediatek.leprofiles.fmppxp.FmpGattClientProxy",
            "com.mediatek.leprofiles.fmppxp.PxpGattClientProxy",
            "com.mediatek.leprofiles.tip.CtsGattServerProxy",
            "com.mediatek.leprofiles.anp.AnpGattServerProxy",
            "com.mediatek.leprofiles.timeformat.TimeFormatProxy",
            "com.mediatek.leprofiles.bas.BasGattClientProxy",
            "com.mediatek.leprofiles.hr.HeartRateClientProxy",
            "com.mediatek.leprofiles.pdms.PDMSClientProxy",
    };

    static void reset() throws Exception {
        LeClient.disconnect();
        for (String name : SINGLETONS) {
            Field instance = Class.forName(name).getDeclaredField("instance");
            instance.setAccessible(true);
            // The first null is the receiver, which Field.set accepts only for a static field; the
            // second is the new value.
            instance.set(null, null);
        }
        Field clients = LeClient.class.getDeclaredField("clients");
        clients.setAccessible(true);
        ((List<?>) clients.get(null)).clear();
    }

    static void awaitInit(LocalBluetoothLEManager manager) throws InterruptedException {
        // This is a bounded wait of at most 100 polls of 20 ms, about two seconds. It returns
        // quietly if the listener is still null, so a caller that needs it must check for itself.
        for (int i = 0; i < 100 && manager.bluetoothStateListener == null; i++) {
            Thread.sleep(20);
        }
    }

    private LeTestSupport() {
    }
}
