/*
 * Single-method callback that reports whether a write to the watch succeeded.
 */
package com.valbelia.bluetooth.callback;

/**
 * The result of writing a command to the watch, when asked for with setStateCallback.
 */
public interface ConnectionStateCallback {
    void onResult(boolean success);
}
