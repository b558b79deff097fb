/*
 * Models the link-control frames of type 0x01. create presets the type, and Builder exposes
 * command and sequence under the names key and tag. Two static tables answer the hasAck and
 * getCompatibleCommands overrides: one says which commands need an ACK, the other which commands
 * may answer a request.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

/**
 * Packets of type 0x01, the link's own control frames such as the handshake sent on connect. The
 * key is the frame's command and the tag its sequence, so a reply carries the tag of its request.
 */
public class ControlPacket extends FunDoPacket {

    public static final int TYPE = 0x01;
    public static final int KEY_HANDSHAKE = 20;
    public static final int KEY_HANDSHAKE_REPLY = 21;

    /**
     * With no override, only the handshake reply needs an ACK.
     */
    private static final SparseArrayCompat<Boolean> ACK_COMMANDS = new SparseArrayCompat<Boolean>(){{
        put(KEY_HANDSHAKE_REPLY, true);
    }};

    /**
     * The handshake matches its echo or its reply.
     */
    private static final SparseArrayCompat<int[]> RESPONSE_COMMANDS = new SparseArrayCompat<int[]>(){{
        put(KEY_HANDSHAKE, new int[]{KEY_HANDSHAKE, KEY_HANDSHAKE_REPLY});
    }};

    public ControlPacket(byte[] data) {
        super(data);
    }

    protected ControlPacket(int type, int command, boolean needAck, boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload, @Nullable Boolean ackOverride, @Nullable Long timestamp) {
        super(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
    }

    public int getKey() {
        return getCommand();
    }

    public int getTag() {
        return getSequence();
    }

    @Override
    protected boolean hasAck() {
        // Commands not in the table default to false. For example, the handshake (20) needs no ACK
        // while its reply (21) does.
        return ACK_COMMANDS.get(this.getCommand(), false);
    }

    @Override
    protected int[] getCompatibleCommands() {
        // Returns null for every command other than the handshake, so no compatible reply commands
        // are listed for them.
        return RESPONSE_COMMANDS.get(this.getCommand());
    }

    public static class Builder extends FunDoPacket.Builder {
        public Builder setKey(int key) {
            setCommand(key);
            return this;
        }

        public Builder setTag(int tag) {
            setSequence(tag);
            return this;
        }
    }

    /**
     * Only the type is preset here; the key and the tag still have to be set on the builder.
     */
    public static Builder create() {
        Builder builder = new Builder();
        builder.setType(TYPE);
        return builder;
    }
}
