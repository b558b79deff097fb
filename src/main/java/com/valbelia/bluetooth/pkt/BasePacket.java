/*
 * Base of the packet model: outgoing packets are written through toBytes, and incoming bytes go
 * through PacketEncoder.parse. Parsing tries FunDo frame parsing first and falls back to a raw
 * BasePacket. Subclasses override isSamePacket, hasResponse and hasMore so that request handling
 * can pair replies with requests; matches only delegates to isSamePacket. The frames list is the
 * state everything shares, and getBytes rebuilds the whole packet from it.
 */
package com.valbelia.bluetooth.pkt;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.valbelia.bluetooth.pkt.FunDo.FunDoPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A packet that goes to or comes from the watch. A plain BasePacket carries bytes that are not a
 * FunDo frame; FunDoPacket and its subclasses carry frames.
 */
public class BasePacket {
    /**
     * Sequence numbers of built packets that are given none.
     */
    protected static final AtomicInteger sequenceCounter = new AtomicInteger(0);

    /**
     * The bytes the packet was built or parsed from.
     */
    protected byte[] raw;

    /**
     * The chunks the packet went out or came in as, in order.
     */
    protected final List<byte[]> frames = new ArrayList<>();

    protected boolean ack;

    /**
     * Per-command timeout in ms, or null for the request's default.
     */
    @Nullable
    protected Long timestamp;

    protected BasePacket() {
    }

    /**
     * Wraps already complete bytes as a single frame. The array is stored, not copied, so later
     * changes to it show up in getBytes.
     */
    public BasePacket(@NonNull byte[] bytes) {
        this.raw = bytes;
        this.frames.add(bytes);
    }

    /**
     * The bytes of all frames, one after the other.
     */
    @NonNull
    public byte[] getBytes() {
        // Works in two passes: first it sums the frame lengths to size the result exactly, then it
        // copies each frame at its running offset. For example, frames of 3 and 2 bytes give a
        // 5-byte array with the second frame starting at offset 3. An empty frames list yields an
        // empty array.
        int length = 0;
        for (byte[] frame : frames) {
            length += frame.length;
        }
        byte[] bytes = new byte[length];
        int offset = 0;
        for (byte[] frame : frames) {
            System.arraycopy(frame, 0, bytes, offset, frame.length);
            offset += frame.length;
        }
        return bytes;
    }

    /**
     * What is written to the watch.
     */
    @NonNull
    public byte[] toBytes() {
        return getBytes();
    }

    public boolean isValid() {
        // A packet made with the no-arg constructor has no raw bytes until a subclass sets them,
        // so it counts as invalid; so does an empty array.
        return raw != null && raw.length > 0;
    }

    @Nullable
    public Long getTimeout() {
        return timestamp;
    }

    public boolean isBroadcast() {
        return false;
    }

    /**
     * Whether resp answers this packet; plain bytes are answered by nothing.
     */
    public boolean isSamePacket(BasePacket resp) {
        return false;
    }

    public boolean matches(@NonNull BasePacket resp) {
        return isSamePacket(resp);
    }

    /**
     * A request that is answered waits for its reply packets.
     */
    public boolean hasResponse() {
        return true;
    }

    /**
     * Whether more reply packets follow this one; a frame stands alone.
     */
    public boolean hasMore() {
        return false;
    }

    public static class PacketEncoder {
        /**
         * The app's command bytes as they go out: a FunDo frame stays that frame and other bytes
         * go as they are.
         */
        @NonNull
        public static byte[] encode(@NonNull byte[] data) {
            // Returns a copy, so the caller may reuse its buffer after queuing the write.
            return data.clone();
        }

        /**
         * A FunDo frame becomes its Factory subclass; other bytes a plain BasePacket.
         */
        @NonNull
        public static BasePacket parse(@NonNull byte[] data) {
            try {
                // Any RuntimeException from frame parsing turns the data into a plain BasePacket,
                // so such failures never reach the caller of parse.
                return FunDoPacket.Factory.parse(data);
            } catch (RuntimeException e) {
                return new BasePacket(data);
            }
        }
    }
}
