/*
 * Defines the sub-type 0x03 packet, whose base class hooks are answered from two static tables
 * keyed by command code. Requests 49, 51 and 53 each accept the next code as a reply, and 48 and
 * 55 accept only themselves. Only the reply codes 50, 52 and 54 report an ack.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

public class FunDoModePacket extends FunDoPacket {
    public static final int SUB_TYPE = 0x03;

    public static final int CODE_48 = 0x30;
    public static final int CODE_49 = 0x31;
    public static final int CODE_50 = 0x32;
    public static final int CODE_51 = 0x33;
    public static final int CODE_52 = 0x34;
    public static final int CODE_53 = 0x35;
    public static final int CODE_54 = 0x36;
    public static final int CODE_55 = 0x37;

    public FunDoModePacket(byte[] data) {
        super(data);
    }

    protected FunDoModePacket(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload,
            @Nullable Boolean ackOverride, @Nullable Long timestamp) {
        super(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
    }

    @Override
    protected boolean hasAck() {
        // Every request code is absent from REPLY_BY_CODE, so all of them return false.
        return REPLY_BY_CODE.get(getCommand(), false);
    }

    @Override
    protected int[] getCompatibleCommands() {
        // Returns null for the reply codes 50, 52 and 54 and for any unlisted code.
        return RELATED_CODES_BY_KEY.get(getCommand());
    }

    private static final SparseArrayCompat<Boolean> REPLY_BY_CODE = new SparseArrayCompat<Boolean>() {{
        put(CODE_50, true);
        put(CODE_52, true);
        put(CODE_54, true);
    }};

    private static final SparseArrayCompat<int[]> RELATED_CODES_BY_KEY = new SparseArrayCompat<int[]>() {{
        put(CODE_48, new int[]{CODE_48});
        put(CODE_49, new int[]{CODE_49, CODE_50});
        put(CODE_51, new int[]{CODE_51, CODE_52});
        put(CODE_53, new int[]{CODE_53, CODE_54});
        put(CODE_55, new int[]{CODE_55});
    }};

    public static Builder newBuilder() {
        return new Builder().setType(SUB_TYPE);
    }
}
