/*
 * Packet subclass for type 0x06 with commands 0x60, 0x64, 0x65 and 0x66, none of which is marked
 * as needing an ack.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

public class Type6Packet extends FunDoPacket {

    public static final int TYPE = 0x06;
    public static final int COMMAND_1 = 0x60;
    public static final int COMMAND_2 = 0x64;
    public static final int COMMAND_3 = 0x65;
    public static final int COMMAND_4 = 0x66;

    /**
     * Empty, so hasAck is false for every command. Without an override, needAck ends false and ack
     * true, also for received frames with FLAG_ACK set.
     */
    private static final SparseArrayCompat<Boolean> ACK_COMMANDS = new SparseArrayCompat<Boolean>(){{
    }};

    /**
     * 0x66 is not listed, so it falls back to an exact-command match, which is what the others get
     * through their one-item lists.
     */
    private static final SparseArrayCompat<int[]> RESPONSE_COMMANDS = new SparseArrayCompat<int[]>(){{
        put(COMMAND_1, new int[]{COMMAND_1});
        put(COMMAND_2, new int[]{COMMAND_2});
        put(COMMAND_3, new int[]{COMMAND_3});
    }};

    public Type6Packet(byte[] data) {
        super(data);
    }

    protected Type6Packet(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload, @Nullable Boolean ackOverride, @Nullable Long timestamp) {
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
