/*
 * Defines the sub-type 0x12 packet. A CODE_1 request accepts CODE_1 or CODE_2 packets through its
 * compatible-command list, and only CODE_2 reports an ack.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

public class FunDoQueryPacket extends FunDoPacket {
    public static final int SUB_TYPE = 0x12;

    public static final int CODE_1 = 0x01;
    public static final int CODE_2 = 0x02;

    /**
     * Same value as CODE_2, so both tables treat the two as one code.
     */
    public static final int CODE_2_ALT = 0x02;

    public FunDoQueryPacket(byte[] data) {
        super(data);
    }

    protected FunDoQueryPacket(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload,
            @Nullable Boolean ackOverride, @Nullable Long timestamp) {
        super(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
    }

    @Override
    protected boolean hasAck() {
        return REPLY_BY_CODE.get(getCommand(), false);
    }

    @Override
    protected int[] getCompatibleCommands() {
        // Null for every command except CODE_1.
        return RELATED_CODES_BY_KEY.get(getCommand());
    }

    private static final SparseArrayCompat<Boolean> REPLY_BY_CODE = new SparseArrayCompat<Boolean>() {{
        put(CODE_2, true);
    }};

    private static final SparseArrayCompat<int[]> RELATED_CODES_BY_KEY = new SparseArrayCompat<int[]>() {{
        put(CODE_1, new int[]{CODE_1, CODE_2});
    }};

    public static Builder newBuilder() {
        return new Builder().setType(SUB_TYPE);
    }
}
