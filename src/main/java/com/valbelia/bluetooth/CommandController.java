/*
 * A singleton controller registered under the name CommandController. send passes commands to the
 * base class unchanged. Each received payload is posted as a MSG_COMMAND message to the handler
 * set by the latest getInstance call.
 */
package com.valbelia.bluetooth;

import android.os.Handler;

import com.mediatek.wearable.Controller;

/**
 * Carries the app's commands over the MediaTek wearable link (type 2 watches) and hands what the
 * watch sends to the manager's handler as MSG_COMMAND.
 */
public class CommandController extends Controller {
    private static CommandController instance;

    private Handler handler;

    private CommandController() {
        super("CommandController");
    }

    /**
     * The one controller, handing what arrives to the given handler.
     */
    public static synchronized CommandController getInstance(Handler handler) {
        if (instance == null) {
            instance = new CommandController();
        }
        // Each call replaces the handler, even on an existing instance, so the last caller
        // receives all later data.
        instance.handler = handler;
        return instance;
    }

    @Override
    public void send(String cmd, byte[] data, boolean response, boolean progress, int priority) {
        super.send(cmd, data, response, progress, priority);
    }

    @Override
    public void onReceive(byte[] data) {
        // Posting rather than handling here moves the payload onto the handler's thread; the array
        // travels as the message object.
        handler.obtainMessage(BluetoothConnectionManager.MainHandler.MSG_COMMAND, data).sendToTarget();
    }
}
