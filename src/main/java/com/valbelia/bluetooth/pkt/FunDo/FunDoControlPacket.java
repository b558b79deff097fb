/*
 * Defines the sub-type 0x0a packet, whose base class hooks are answered from static tables keyed
 * by command and, for matching, from the first payload byte. applyAckFlags fixes the flags for
 * commands 179, 180 and 181 and passes the rest to the base class. hasAck reads REPLY_BY_CODE.
 * isMatch uses getCompatibleCommands to decide whether another packet answers this one, plus a
 * special case for type 17, command 5 packets that depends on getFirstByte.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

/**
 * Sub-type 0x0a packet. The reply, ack and matching rules depend on the command, and for CODE_160
 * also on the first payload byte.
 */
public class FunDoControlPacket extends FunDoPacket {
    public static final int SUB_TYPE = 0x0a;

    public static final int CODE_160 = 0xa0;
    public static final int CODE_161 = 0xa1;
    public static final int CODE_162 = 0xa2;
    public static final int CODE_163 = 0xa3;
    public static final int CODE_164 = 0xa4;
    public static final int CODE_165 = 0xa5;
    public static final int CODE_166 = 0xa6;
    public static final int CODE_167 = 0xa7;
    public static final int CODE_168 = 0xa8;
    public static final int CODE_169 = 0xa9;
    public static final int CODE_170 = 0xaa;
    public static final int CODE_171 = 0xab;
    public static final int CODE_172 = 0xac;
    public static final int CODE_177 = 0xb1;
    public static final int CODE_178 = 0xb2;
    public static final int CODE_179 = 0xb3;
    public static final int CODE_180 = 0xb4;
    public static final int CODE_181 = 0xb5;
    public static final int CODE_182 = 0xb6;

    public static final int CODE_175 = 0xaf;

    public static final int CODE_173 = 0xad;

    /**
     * Same value, 0xb6, as CODE_182, so every table and comparison treats the two as one code.
     */
    public static final int CODE_182_ALT = 0xb6;
    public static final int CODE_183 = 0xb7;
    public static final int CODE_186 = 0xba;

    // returned when there is no first payload byte to read
    public static final int INVALID_VALUE = 0xffff0000;

    /**
     * Values compared against getFirstByte(); isMatch tests OPTION_6.
     */
    public static final int OPTION_0 = 0;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
    public static final int OPTION_5 = 5;
    public static final int OPTION_6 = 6;
    public static final int OPTION_7 = 7;

    /**
     * Equals INVALID_VALUE, so the result getFirstByte gives when there is no byte compares equal
     * to MODE_NONE.
     */
    public static final int MODE_NONE = INVALID_VALUE;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;

    public FunDoControlPacket(byte[] data) {
        super(data);
    }

    protected FunDoControlPacket(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload,
            @Nullable Boolean ackOverride, @Nullable Long timestamp) {
        super(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
    }

    /**
     * Only CODE_160 and CODE_166 read the byte. The 0xff mask gives 0..255, so a payload byte 0xF6
     * reads as 246, not -10. The negative INVALID_VALUE can never collide with real data.
     */
    public int getFirstByte() {
        switch (getCommand()) {
            case CODE_160:
            case CODE_166:
                byte[] payload = getPayload();
                return payload.length > 0 ? payload[0] & 0xff : INVALID_VALUE;

            default:
                return INVALID_VALUE;
        }
    }

    /**
     * CODE_179 and CODE_181 turn both flags off. CODE_180 needs an ack but leaves ack
     * false. Only the remaining commands let ackOverride decide, through the base class.
     */
    @Override
    protected void applyAckFlags(Boolean ackOverride) {
        switch (getCommand()) {
            case CODE_179:
            case CODE_181:
                needAck = false;
                ack = false;
                break;

            case CODE_180:
                needAck = true;
                ack = false;
                break;

            default:
                super.applyAckFlags(ackOverride);
        }
    }

    @Override
    protected boolean hasAck() {
        // Commands missing from REPLY_BY_CODE return false. These include the request codes 160
        // and 166 and also 179, 180, 181 and 182.
        return REPLY_BY_CODE.get(getCommand(), false);
    }

    @Override
    protected int[] getCompatibleCommands() {
        // the table is keyed by the command alone, whatever the option byte
        return RELATED_CODES_BY_KEY.get(getCommand());
    }

    @Override
    protected boolean isMatch(FunDoPacket pkt) {
        // a type 17 / command 5 packet answers only command 182 or command 160 with option 6
        if (pkt.getType() == Type17Packet.TYPE && pkt.getCommand() == 5) {
            // An empty 160 payload makes getFirstByte return INVALID_VALUE, which fails the
            // OPTION_6 test.
            return getCommand() == CODE_182 || (getCommand() == CODE_160 && getFirstByte() == OPTION_6);
        }

        // Every other packet must share this packet's type before its command is checked.
        if (pkt.getType() != getType()) {
            return false;
        }

        int[] compatibleCodes = getCompatibleCommands();
        // A command with no table entry, such as 180 or 182, accepts any command of the same type.
        if (compatibleCodes == null || compatibleCodes.length == 0) {
            return true;
        }

        // Example: for a 166 request, a reply of type 0x0a with command 0xa9 (169) is in the list
        // and matches, but a reply with command 0xa1 does not.
        for (int code : compatibleCodes) {
            if (pkt.getCommand() == code) {
                return true;
            }
        }

        return false;
    }

    /**
     * A missing key reads as false in hasAck, so only the listed codes report an ack.
     */
    private static final SparseArrayCompat<Boolean> REPLY_BY_CODE = new SparseArrayCompat<Boolean>() {{
        put(CODE_161, true);
        put(CODE_162, true);
        put(CODE_163, true);
        put(CODE_164, true);
        put(CODE_165, true);
        put(CODE_167, true);
        put(CODE_168, true);
        put(CODE_169, true);
        put(CODE_170, true);
        put(CODE_171, true);
        put(CODE_172, true);
        put(CODE_177, true);
        put(CODE_178, true);
        put(CODE_175, true);
        put(CODE_173, true);
        put(CODE_183, true);
        put(CODE_186, true);
    }};

    /**
     * isMatch only tests membership, so the order of codes in each list does not matter.
     */
    private static final SparseArrayCompat<int[]> RELATED_CODES_BY_KEY = new SparseArrayCompat<int[]>() {{
        put(CODE_160, new int[]{
                CODE_160, CODE_161, CODE_162, CODE_164, CODE_163, CODE_165, CODE_182, CODE_183, CODE_173, CODE_186, CODE_173, CODE_175});
        put(CODE_166, new int[]{
                CODE_166, CODE_167, CODE_168, CODE_169, CODE_170, CODE_171, CODE_172, CODE_177, CODE_178});
        put(CODE_179, new int[]{CODE_179});
        put(CODE_181, new int[]{CODE_181});
    }};

    public static Builder newBuilder() {
        return new Builder().setType(SUB_TYPE);
    }
}
