/*
 * Keeps one shared find-me status value, created lazily by getInstance. Both accessors lock the
 * instance, so a value set on one thread is seen on another.
 */
package com.mediatek.leprofiles;

/**
 * Holds the find-me status: 2 while the phone makes the watch alert, 1 when it has stopped, 0
 * before either.
 */
public class PxpFmStatusRegister {
    private static PxpFmStatusRegister instance;

    private int findMeStatus;

    public static synchronized PxpFmStatusRegister getInstance() {
        if (instance == null) {
            instance = new PxpFmStatusRegister();
        }
        return instance;
    }

    public synchronized void setFindMeStatus(int status) {
        findMeStatus = status;
    }

    public synchronized int getFindMeStatus() {
        return findMeStatus;
    }
}
