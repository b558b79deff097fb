/*
 * Wraps frames of one FunDo type. The byte constructor parses a received frame through
 * FunDoPacket, and newBuilder starts an outgoing frame.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;

/**
 * Packets of type 0x0C; Factory creates this class for that type byte.
 */
public class Type12Packet extends FunDoPacket {

    public static final int TYPE = 0x0C;

    public Type12Packet(byte[] data) {
        super(data);
    }

    protected Type12Packet(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload, @Nullable Boolean ackOverride, @Nullable Long timestamp) {
        super(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
    }

    public static Builder newBuilder() {
        // Only the type is preset; the command, sequence and payload are left to the caller.
        return new Builder().setType(TYPE);
    }
}
