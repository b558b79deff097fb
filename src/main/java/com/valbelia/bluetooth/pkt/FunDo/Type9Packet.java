/*
 * Packet subclass for type 0x09 with commands 0x90, 0x91 and 0x92, looked up in the ack and reply
 * tables.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

public class Type9Packet extends FunDoPacket {

    public static final int TYPE = 0x09;
    public static final int COMMAND_1 = 0x90;
    public static final int COMMAND_2 = 0x91;
    public static final int COMMAND_3 = 0x92;

    /**
     * Only 0x91 needs an ack; the other commands end with needAck false unless an override is
     * given.
     */
    private static final SparseArrayCompat<Boolean> ACK_COMMANDS = new SparseArrayCompat<Boolean>(){{
        put(COMMAND_2, true);
    }};

    /**
     * 0x90 also matches 0x91, and 0x92 matches only itself. 0x91 has no entry, so it too needs the
     * same command.
     */
    private static final SparseArrayCompat<int[]> RESPONSE_COMMANDS = new SparseArrayCompat<int[]>(){{
        put(COMMAND_1, new int[]{COMMAND_1, COMMAND_2});
        put(COMMAND_3, new int[]{COMMAND_3});
    }};

    public Type9Packet(byte[] data) {
        super(data);
    }

    protected Type9Packet(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload, @Nullable Boolean ackOverride, @Nullable Long timestamp) {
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
