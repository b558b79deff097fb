/*
 * Wraps the DFU library's controller for one running update, forwarding pause, resume and abort to
 * it unchanged.
 */
package com.valbelia.bluetooth;

import no.nordicsemi.android.dfu.DfuServiceController;

/**
 * What an app holds while a firmware update runs: pause, resume or abort it.
 */
public class KCTDFUServiceController {
    private final DfuServiceController controller;

    /**
     * Package-private, so only this package creates one, around an update it has started.
     */
    KCTDFUServiceController(DfuServiceController controller) {
        this.controller = controller;
    }

    public void pause() {
        controller.pause();
    }

    public void resume() {
        controller.resume();
    }

    public void abort() {
        controller.abort();
    }
}
