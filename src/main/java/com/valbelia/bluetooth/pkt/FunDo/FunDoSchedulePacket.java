/*
 * Defines the sub-type 0x13 packet, whose base class hooks are answered from three static tables
 * keyed by command code. Most requests pair with the next code as their reply: 1→2, 3→4, 5→6, 7→8,
 * 161→162, 163→164, 165→166 and 167→168, while 9 pairs with 160. Exactly those reply codes report
 * an ack, and each request key has a default time in TIMEOUT_BY_CODE. Codes 0 and 171 accept only
 * themselves and report no ack, but they still have a 5000 default time.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

public class FunDoSchedulePacket extends FunDoPacket {
    public static final int SUB_TYPE = 0x13;

    public static final int CODE_0 = 0x00;
    public static final int CODE_1 = 0x01;
    public static final int CODE_2 = 0x02;
    public static final int CODE_3 = 0x03;
    public static final int CODE_4 = 0x04;
    public static final int CODE_5 = 0x05;
    public static final int CODE_6 = 0x06;
    public static final int CODE_7 = 0x07;
    public static final int CODE_8 = 0x08;
    public static final int CODE_9 = 0x09;
    public static final int CODE_160 = 0xa0;
    public static final int CODE_161 = 0xa1;
    public static final int CODE_162 = 0xa2;
    public static final int CODE_163 = 0xa3;
    public static final int CODE_164 = 0xa4;
    public static final int CODE_165 = 0xa5;
    public static final int CODE_166 = 0xa6;
    public static final int CODE_167 = 0xa7;
    public static final int CODE_168 = 0xa8;

    public static final int CODE_171 = 0xab;

    public FunDoSchedulePacket(byte[] data) {
        super(data);
    }

    protected FunDoSchedulePacket(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload,
            @Nullable Boolean ackOverride, @Nullable Long timestamp) {
        super(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
    }

    @Override
    protected boolean hasAck() {
        // Request codes are absent from REPLY_BY_CODE, so they return false.
        return REPLY_BY_CODE.get(getCommand(), false);
    }

    @Override
    protected Long defaultTime(int code) {
        // Returns null for reply codes and unlisted codes. CODE_3 has the largest value, 19000.
        return TIMEOUT_BY_CODE.get(code);
    }

    @Override
    protected int[] getCompatibleCommands() {
        // Null for reply codes, since only request codes are keys.
        return RELATED_CODES_BY_KEY.get(getCommand());
    }

    private static final SparseArrayCompat<Boolean> REPLY_BY_CODE = new SparseArrayCompat<Boolean>() {{
        put(CODE_2, true);
        put(CODE_4, true);
        put(CODE_6, true);
        put(CODE_8, true);
        put(CODE_160, true);
        put(CODE_162, true);
        put(CODE_164, true);
        put(CODE_166, true);
        put(CODE_168, true);
    }};

    private static final SparseArrayCompat<int[]> RELATED_CODES_BY_KEY = new SparseArrayCompat<int[]>() {{
        put(CODE_1, new int[]{CODE_1, CODE_2});
        put(CODE_3, new int[]{CODE_3, CODE_4});
        put(CODE_5, new int[]{CODE_5, CODE_6});
        put(CODE_7, new int[]{CODE_7, CODE_8});
        // 0x09 is answered by 0xa0, because the reply codes skip from 8 to 160 here.
        put(CODE_9, new int[]{CODE_9, CODE_160});
        put(CODE_161, new int[]{CODE_161, CODE_162});
        put(CODE_163, new int[]{CODE_163, CODE_164});
        put(CODE_165, new int[]{CODE_165, CODE_166});
        put(CODE_167, new int[]{CODE_167, CODE_168});
        // These two requests accept only a packet with the same command.
        put(CODE_0, new int[]{CODE_0});
        put(CODE_171, new int[]{CODE_171});
    }};

    private static final SparseArrayCompat<Long> TIMEOUT_BY_CODE = new SparseArrayCompat<Long>() {{
        put(CODE_1, 6000L);
        put(CODE_3, 19000L);
        put(CODE_5, 10000L);
        put(CODE_7, 10000L);
        put(CODE_9, 10000L);
        put(CODE_161, 10000L);
        put(CODE_163, 10000L);
        put(CODE_165, 5000L);
        put(CODE_167, 10000L);
        put(CODE_0, 5000L);
        put(CODE_171, 5000L);
    }};

    public static Builder newBuilder() {
        return new Builder().setType(SUB_TYPE);
    }
}
