/*
 * Defines the sub-type 0x07 packet, whose base class hooks are answered from three static tables
 * keyed by command code. A CODE_START packet lists CODE_START and CODE_END as its compatible
 * commands and has a default time of 5000, while CODE_END is the only code that reports an ack.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

public class FunDoConfigPacket extends FunDoPacket {
    public static final int SUB_TYPE = 0x07;

    public static final int CODE_START = 0x70;
    public static final int CODE_END = 0x71;

    public FunDoConfigPacket(byte[] data) {
        super(data);
    }

    protected FunDoConfigPacket(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload,
            @Nullable Boolean ackOverride, @Nullable Long timestamp) {
        super(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
    }

    @Override
    protected boolean hasAck() {
        // Codes missing from REPLY_BY_CODE fall back to false, so only CODE_END returns true.
        return REPLY_BY_CODE.get(getCommand(), false);
    }

    @Override
    protected Long defaultTime(int code) {
        // Returns null for every code except CODE_START.
        return TIMEOUT_BY_CODE.get(code);
    }

    @Override
    protected int[] getCompatibleCommands() {
        // Null for any command other than CODE_START, which has the only entry.
        return RELATED_CODES_BY_KEY.get(getCommand());
    }

    private static final SparseArrayCompat<Boolean> REPLY_BY_CODE = new SparseArrayCompat<Boolean>() {{
        put(CODE_END, true);
    }};

    private static final SparseArrayCompat<int[]> RELATED_CODES_BY_KEY = new SparseArrayCompat<int[]>() {{
        put(CODE_START, new int[]{CODE_START, CODE_END});
    }};

    private static final SparseArrayCompat<Long> TIMEOUT_BY_CODE = new SparseArrayCompat<Long>() {{
        put(CODE_START, 5000L);
    }};

    public static Builder newBuilder() {
        return new Builder().setType(SUB_TYPE);
    }
}
