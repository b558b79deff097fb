/*
 * Packet subclass that Factory picks for type 0x0E when parsing or building; ack and reply
 * matching are looked up by command in two static tables.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

public class Type14Packet extends FunDoPacket {

    public static final int TYPE = 0x0E;
    public static final int COMMAND_1 = 0xE0;
    public static final int COMMAND_2 = 0xE1;

    /**
     * Empty, so hasAck is false for every command. Without an override, needAck ends false and ack
     * true, even for a received frame with FLAG_ACK set.
     */
    private static final SparseArrayCompat<Boolean> ACK_COMMANDS = new SparseArrayCompat<Boolean>(){{
    }};

    /**
     * Each command matches only itself, which is the result isMatch also gives when a command has
     * no list.
     */
    private static final SparseArrayCompat<int[]> RESPONSE_COMMANDS = new SparseArrayCompat<int[]>(){{
        put(COMMAND_1, new int[]{COMMAND_1});
        put(COMMAND_2, new int[]{COMMAND_2});
    }};

    public Type14Packet(byte[] data) {
        super(data);
    }

    protected Type14Packet(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload, @Nullable Boolean ackOverride, @Nullable Long timestamp) {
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
