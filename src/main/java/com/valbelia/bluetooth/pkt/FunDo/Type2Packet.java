/*
 * Packet subclass for type 0x02, covering command 0x01 and commands 0x20 to 0x29 and 0x2C to 0x33.
 * The ack rule and reply matching for each command come from the two tables below.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

public class Type2Packet extends FunDoPacket {

    public static final int TYPE = 0x02;
    public static final int COMMAND_1 = 0x01;
    public static final int COMMAND_32 = 0x20;
    public static final int COMMAND_33 = 0x21;
    public static final int COMMAND_34 = 0x22;
    public static final int COMMAND_35 = 0x23;
    public static final int COMMAND_36 = 0x24;
    public static final int COMMAND_37 = 0x25;
    public static final int COMMAND_38 = 0x26;
    public static final int COMMAND_39 = 0x27;
    public static final int COMMAND_40 = 0x28;
    public static final int COMMAND_41 = 0x29;
    public static final int COMMAND_44 = 0x2C;
    public static final int COMMAND_45 = 0x2D;
    public static final int COMMAND_46 = 0x2E;
    public static final int COMMAND_47 = 0x2F;
    public static final int COMMAND_48 = 0x30;
    public static final int COMMAND_49 = 0x31;
    public static final int COMMAND_50 = 0x32;
    public static final int COMMAND_51 = 0x33;

    /**
     * Only 0x2D and 0x2F need an ack. A 0x2D packet is therefore built with needAck true and ack
     * false even after setAck(false), unless an override is set.
     */
    private static final SparseArrayCompat<Boolean> ACK_COMMANDS = new SparseArrayCompat<Boolean>(){{
        put(COMMAND_45, true);
        put(COMMAND_47, true);
    }};

    /**
     * Most commands match only themselves, while 0x2C also accepts 0x2D and 0x2E also accepts
     * 0x2F. 0x2D, 0x2F and any command outside the table have no list and fall back to an
     * exact-command match.
     */
    private static final SparseArrayCompat<int[]> RESPONSE_COMMANDS = new SparseArrayCompat<int[]>(){{
        put(COMMAND_1, new int[]{COMMAND_1});
        put(COMMAND_32, new int[]{COMMAND_32});
        put(COMMAND_33, new int[]{COMMAND_33});
        put(COMMAND_34, new int[]{COMMAND_34});
        put(COMMAND_35, new int[]{COMMAND_35});
        put(COMMAND_36, new int[]{COMMAND_36});
        put(COMMAND_37, new int[]{COMMAND_37});
        put(COMMAND_38, new int[]{COMMAND_38});
        put(COMMAND_39, new int[]{COMMAND_39});
        put(COMMAND_39, new int[]{COMMAND_39});
        put(COMMAND_40, new int[]{COMMAND_40});
        put(COMMAND_41, new int[]{COMMAND_41});
        put(COMMAND_44, new int[]{COMMAND_44, COMMAND_45});
        put(COMMAND_46, new int[]{COMMAND_46, COMMAND_47});
        put(COMMAND_48, new int[]{COMMAND_48});
        put(COMMAND_49, new int[]{COMMAND_49});
        put(COMMAND_50, new int[]{COMMAND_50});
        put(COMMAND_51, new int[]{COMMAND_51});
    }};

    public Type2Packet(byte[] data) {
        super(data);
    }

    protected Type2Packet(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload, @Nullable Boolean ackOverride, @Nullable Long timestamp) {
        super(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
    }

    @Override
    protected boolean hasAck() {
        // A command missing from the ack table counts as false, including those that have a reply
        // entry.
        return ACK_COMMANDS.get(this.getCommand(), false);
    }

    @Override
    protected int[] getCompatibleCommands() {
        // Returns null for 0x2D, 0x2F and any unknown command.
        return RESPONSE_COMMANDS.get(this.getCommand());
    }

    /**
     * Presets only the type; setCommand is still needed before build.
     */
    public static Builder newBuilder() {
        return new Builder().setType(TYPE);
    }
}
