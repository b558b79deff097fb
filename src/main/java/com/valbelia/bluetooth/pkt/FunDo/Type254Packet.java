/*
 * Packet subclass for type 0xFE with two commands, 0xF1 and 0xF2, each looked up in the ack and
 * reply tables.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

public class Type254Packet extends FunDoPacket {

    public static final int TYPE = 0xFE;
    public static final int COMMAND_1 = 0xF1;
    public static final int COMMAND_2 = 0xF2;

    /**
     * Only 0xF2 needs an ack; 0xF1 and unlisted commands end with needAck false when no override
     * is given.
     */
    private static final SparseArrayCompat<Boolean> ACK_COMMANDS = new SparseArrayCompat<Boolean>(){{
        put(COMMAND_2, true);
    }};

    /**
     * 0xF1 matches a packet of 0xF1 or 0xF2. 0xF2 has no entry, so isMatch requires the same
     * command.
     */
    private static final SparseArrayCompat<int[]> RESPONSE_COMMANDS = new SparseArrayCompat<int[]>(){{
        put(COMMAND_1, new int[]{COMMAND_1, COMMAND_2});
    }};

    public Type254Packet(byte[] data) {
        super(data);
    }

    protected Type254Packet(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload, @Nullable Boolean ackOverride, @Nullable Long timestamp) {
        super(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
    }

    @Override
    protected boolean hasAck() {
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
