/*
 * Stand-in for MediaTek's wearable SDK, which no registry serves: only what this library calls.
 */
package com.mediatek.wearable;

/**
 * One user of the wearable link: what it sends goes to the watch, and what the watch sends comes
 * back to every controller through onReceive.
 */
public abstract class Controller {
    private final String tag;

    protected Controller(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Sends a command head and its payload to the watch, when the link is up.
     */
    protected void send(String cmd, byte[] data, boolean response, boolean progress, int priority) {
        WearableManager.getInstance().sendToWatch(cmd, data);
    }

    /**
     * Bytes the watch sent.
     */
    public void onReceive(byte[] data) {
    }
}
