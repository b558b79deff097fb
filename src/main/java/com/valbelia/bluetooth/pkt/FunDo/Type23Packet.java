/*
 * Packet subclass for type 0x17, with ack and reply rules looked up by command in two static
 * tables.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

public class Type23Packet extends FunDoPacket {

    public static final int TYPE = 0x17;
    public static final int COMMAND_1 = 0x01;
    public static final int COMMAND_2 = 0x02;
    public static final int COMMAND_3 = 0x03;
    public static final int COMMAND_4 = 0x04;

    /**
     * Commands 0x02 and 0x04 need an ack. Any other command, listed or not, ends with needAck
     * false unless an override is given.
     */
    private static final SparseArrayCompat<Boolean> ACK_COMMANDS = new SparseArrayCompat<Boolean>(){{
        put(COMMAND_2, true);
        put(COMMAND_4, true);
    }};

    /**
     * A 0x01 packet matches 0x01 or 0x02, and a 0x03 packet matches 0x03 or 0x04. 0x02 and 0x04
     * have no entry, so they match only themselves.
     */
    private static final SparseArrayCompat<int[]> RESPONSE_COMMANDS = new SparseArrayCompat<int[]>(){{
        put(COMMAND_1, new int[]{COMMAND_1, COMMAND_2});
        put(COMMAND_3, new int[]{COMMAND_3, COMMAND_4});
    }};

    public Type23Packet(byte[] data) {
        super(data);
    }

    protected Type23Packet(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload, @Nullable Boolean ackOverride, @Nullable Long timestamp) {
        super(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
    }

    @Override
    protected boolean hasAck() {
        // Looks up the command, which both base constructors set before calling applyAckFlags; a
        // missing entry counts as false.
        return ACK_COMMANDS.get(this.getCommand(), false);
    }

    @Override
    protected int[] getCompatibleCommands() {
        return RESPONSE_COMMANDS.get(this.getCommand());
    }

    /**
     * Presets only the type; setCommand is still needed before build.
     */
    public static Builder newBuilder() {
        return new Builder().setType(TYPE);
    }
}
