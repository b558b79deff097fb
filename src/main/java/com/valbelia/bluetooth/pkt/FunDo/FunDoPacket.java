/*
 * Models one framed packet of a byte protocol: an 8-byte header (marker, channel and flag bits,
 * data length, checksum, sequence), then a 5-byte prefix (type, index, command, payload length),
 * then the payload. A packet comes about in one of two ways. The byte-array constructor decodes a
 * received frame, while Builder and Factory.create encode fields into header, prefix and raw
 * bytes. Parser gathers incoming chunks, checks marker, lengths and CRC8, and passes the frame to
 * Factory.parse, which picks a subclass by the type byte. Subclasses steer ack handling through
 * hasAck and reply matching through getCompatibleCommands, which applyAckFlags and isSamePacket
 * use.
 */
package com.valbelia.bluetooth.pkt.FunDo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;

import com.valbelia.bluetooth.pkt.BasePacket;
import com.valbelia.bluetooth.utils.ByteUtils.ByteArrayReader;
import com.valbelia.bluetooth.utils.Crc8;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class FunDoPacket extends BasePacket {

    public static final byte HEADER_MARKER = (byte) 0xBA;
    /**
     * The prefix holds type, index, command and a two-byte payload length, so a packet with no
     * payload is 13 bytes in all.
     */
    public static final int PREFIX_LENGTH = 5;
    /**
     * Header layout: byte 0 is the marker, byte 1 holds the channel and flags, bytes 2-3 the data
     * length (prefix plus payload), bytes 4-5 the checksum and bytes 6-7 the sequence.
     */
    public static final int HEADER_LENGTH = 8;

    private static final int FLAG_NONE = 0x00;
    /**
     * Header byte 1 packs the channel into its low four bits and the ACK, encrypted and broadcast
     * flags into bits 4 to 6.
     */
    private static final int CHANNEL_MASK = 0x0F;
    private static final int FLAG_ACK = 0x10; // needs-ACK flag
    private static final int FLAG_ENCRYPTED = 0x20; // encryption flag
    private static final int FLAG_BROADCAST = 0x40; // broadcast flag
    private static final int FLAG_CLEAR = 0x00;

    /**
     * Only the low six bits of the prefix index byte are kept, so the top two bits are lost when
     * decoding.
     */
    private static final int INDEX_MASK = 0x3F;

    private final int channel; // header[1] low nibble
    private final boolean encrypted; // 是否加密
    private final boolean broadcast;
    /**
     * Read from header bytes 2-3; a frame Parser accepts has this equal to length plus
     * PREFIX_LENGTH.
     */
    private final int dataLength; // data length
    private final int checksum; // checksum
    private final int sequence; // diff with other packet
    private final int type; // header[8]
    private final int index; // header[9]
    private final int command; // header[10]
    /**
     * Payload length from the prefix, not counting the 5 prefix bytes themselves.
     */
    private final int length; // header[11-12]
    protected boolean needAck; // true: ACK(hasACk) ; false: No ACK(autoACK)

    // split field, cache data
    private byte[] header;
    private byte[] prefix;
    private byte[] content;
    /**
     * These caches stay null on a decoded packet until the matching getter slices them out of
     * getBytes; a built packet fills all four in its constructor.
     */
    private byte[] payload;

    /**
     * Decodes a full frame from fixed offsets. It needs at least 13 bytes with the marker first,
     * and throws RuntimeException otherwise. The frame's total length and checksum are not checked
     * here; Parser does that before calling in.
     */
    public FunDoPacket(byte[] bytes) {
        super(bytes);

        if(bytes.length < HEADER_LENGTH + PREFIX_LENGTH || bytes[0] != HEADER_MARKER) {
            throw new RuntimeException("invalid Pkt data");
        }
        this.channel = bytes[1] & CHANNEL_MASK;
        this.needAck = (bytes[1] & FLAG_ACK) != FLAG_CLEAR;
        this.encrypted = (bytes[1] & FLAG_ENCRYPTED) != FLAG_CLEAR;
        this.broadcast = (bytes[1] & FLAG_BROADCAST) != FLAG_CLEAR;

        this.dataLength = ByteArrayReader.readUInt16(bytes, 2);
        this.checksum = ByteArrayReader.readUInt16(bytes, 4);
        this.sequence = ByteArrayReader.readUInt16(bytes, 6);
        this.type = bytes[8] & 0xFF;
        this.index = bytes[9] & INDEX_MASK;
        this.command = bytes[10] & 0xFF;
        this.length = ByteArrayReader.readUInt16(bytes, 11);
        //ACK cmd no needAck
        this.ack = !this.needAck;

        // Filled only when timestamp is still unset at this point, so a subclass can supply a
        // per-command default through defaultTime.
        if(timestamp == null){
            this.timestamp = defaultTime(command);
        }

        // Must run after command is read, because subclass hasAck looks the command up. With no
        // override, a subclass's table replaces the FLAG_ACK bit read from byte 1, so a received
        // frame whose command is not listed ends with needAck false and ack true even if the bit
        // was set.
        applyAckFlags(null);
    }

    /*****************************************************************************
     * build instance
    *****************************************************************************/
    protected FunDoPacket(int type, int command, boolean needAck, boolean encrypted, boolean broadcast,
                          @Nullable Integer sequence, byte[] payload,
                          @Nullable Boolean ackOverride,
                          @Nullable Long timestamp) {

        this.length = (payload == null ? 0 : payload.length);// payload length
        // The payload is copied, so later changes to the caller's array do not reach the packet; a
        // null payload becomes an empty array.
        this.payload = new byte[this.length];
        if (this.length > 0) {
            System.arraycopy(payload, 0, this.payload, 0, this.payload.length);
        }
        this.prefix = new byte[PREFIX_LENGTH];
        this.type = type;
        this.prefix[0] = (byte) (this.type & 0xff);
        this.index = 0x00;
        this.prefix[1] = (byte) (this.index & 0xff);
        this.command = command;
        this.prefix[2] = (byte) (this.command & 0xff);
        // The length field counts the payload only: a 3-byte payload writes 3 here and 8 into the
        // header's data length.
        ByteArrayReader.writeUInt16(this.prefix, 3, this.payload.length);

        this.content = new byte[prefix.length + this.payload.length];
        System.arraycopy(prefix, 0, this.content, 0, prefix.length);
        System.arraycopy(this.payload, 0, this.content, prefix.length, this.payload.length);

        this.channel = 0x00;
        this.needAck = needAck;
        this.encrypted = encrypted;
        this.broadcast = broadcast;
        this.dataLength = this.content.length; // prefix + payload
        if (sequence != null) {
            this.sequence = sequence;
        }else{
            // Each build without an explicit sequence uses up one counter value, so such packets
            // get distinct sequences in creation order.
            this.sequence = sequenceCounter.getAndIncrement();
        }

        this.ack = !this.needAck;
        // A non-null override decides ack and also stops applyAckFlags from recomputing needAck,
        // so needAck keeps the caller's value.
        if (ackOverride != null) {
            this.ack = ackOverride;
        }
        if(timestamp != null){
            this.timestamp = timestamp;
        }
        if (this.timestamp == null) {
            this.timestamp = defaultTime(command);
        }
        // Must run before the header is written so that FLAG_ACK reflects the final needAck.
        applyAckFlags(ackOverride);

        this.header = new byte[HEADER_LENGTH];
        this.header[0] = HEADER_MARKER;
        this.header[1] = (byte) (this.channel & CHANNEL_MASK); //channel
        if (this.needAck) {
            this.header[1] |= FLAG_ACK;
        }
        if (this.encrypted) {
            this.header[1] |= FLAG_ENCRYPTED;
        }
        if (this.broadcast) {
            this.header[1] |= FLAG_BROADCAST;
        }
        ByteArrayReader.writeUInt16(this.header, 2, this.content.length);
        // The CRC8 covers prefix and payload but not the header; Parser recomputes it over the
        // same span of a received frame.
        this.checksum = Crc8.calculate(this.content);
        ByteArrayReader.writeUInt16(this.header, 4, this.checksum);
        ByteArrayReader.writeUInt16(this.header, 6, this.sequence);

        this.raw = new byte[this.header.length + this.content.length];
        System.arraycopy(this.header, 0, this.raw, 0, this.header.length);
        System.arraycopy(this.content, 0, this.raw, this.header.length, this.content.length);

        // A built packet starts with its whole raw frame as its only frame; setFrames replaces
        // this list for packets Parser assembled from chunks.
        frames.add(this.raw);
    }

    /**
     * Clears and then copies, so frames ends up holding exactly the given chunks; from Parser, the
     * last chunk may carry bytes beyond this packet.
     */
    public void setFrames(List<byte[]> chunks) {
        this.frames.clear();
        this.frames.addAll(chunks);
    }

    /**
     * The base rule keeps whatever needAck already is. Subclasses override it with a per-command
     * table, which changes what applyAckFlags sets.
     */
    protected boolean hasAck() {
        return this.needAck;
    }

    /**
     * Hook for subclasses; the base returns null, which leaves timestamp unset unless a value was
     * given.
     */
    protected Long defaultTime(int command) {
        return null;
    }

    /**
     * With no override, sets needAck from hasAck and ack to its opposite, so the two always
     * disagree afterwards. With an override it changes neither, because the constructor has
     * already set ack from it.
     */
    protected void applyAckFlags(Boolean ackOverride) {
        if (null == ackOverride) {
            if (hasAck()) {
                this.needAck = true;
                this.ack = false;
            } else {
                this.needAck = false;
                this.ack = true;
            }
        }
    }


    public boolean isAckNeeded() {
        return this.needAck;
    }

    public boolean isAckDisabled() {
        return !isAckNeeded();
    }


    @Override
    public boolean isBroadcast() {
        return this.broadcast;
    }

    public int getDataLength() {
        return this.dataLength;
    }

    public int getChecksum() {
        return this.checksum;
    }

    public int getSequence() {
        return this.sequence;
    }

    public int getType() {
        return this.type;
    }

    public int getCommand() {
        return this.command;
    }

    public int getLength() {
        return this.length;
    }

    /**
     * Returns the cached header if set. Otherwise it copies the first 8 bytes of getBytes, or
     * caches an empty array when there are fewer, so the result is never null and repeated calls
     * return the same array.
     */
    @NonNull
    public synchronized byte[] getHeader() {
        if (this.header != null) {
            return this.header;
        }
        byte[] data = this.getBytes();
        if (data.length < HEADER_LENGTH) {
            this.header = new byte[0];
            return this.header;
        }
        this.header = new byte[HEADER_LENGTH];
        System.arraycopy(data, 0, this.header, 0, this.header.length);
        return this.header;
    }

    /**
     * The prefix is frame bytes 8-12; a frame shorter than 13 bytes gives an empty array.
     */
    @NonNull
    public synchronized byte[] getPrefix() {
        if (this.prefix != null) {
            return this.prefix;
        }
        byte[] data = this.getBytes();
        if (data.length < HEADER_LENGTH + PREFIX_LENGTH) {
            this.prefix = new byte[0];
            return this.prefix;
        }
        this.prefix = new byte[PREFIX_LENGTH];
        System.arraycopy(data, HEADER_LENGTH, this.prefix, 0, this.prefix.length);
        return this.prefix;
    }

    /**
     * Content is everything after the 8-byte header, however long getBytes is; it is not cut to
     * dataLength.
     */
    @NonNull
    public synchronized byte[] getContent() {
        if (this.content != null) {
            return this.content;
        }
        byte[] data = this.getBytes();
        if (data.length < HEADER_LENGTH) {
            this.content = new byte[0];
            return this.content;
        }
        this.content = new byte[data.length - HEADER_LENGTH];
        System.arraycopy(data, HEADER_LENGTH, this.content, 0, this.content.length);
        return this.content;
    }

    /**
     * The payload is everything after the 13 header and prefix bytes; like getContent, it is not
     * trimmed to the length field.
     */
    @NonNull
    public synchronized byte[] getPayload() {
        if (this.payload != null) {
            return this.payload;
        }
        byte[] data = this.getBytes();
        if (data.length < HEADER_LENGTH + PREFIX_LENGTH) {
            this.payload = new byte[0];
            return this.payload;
        }
        this.payload = new byte[data.length - HEADER_LENGTH - PREFIX_LENGTH];
        System.arraycopy(data, HEADER_LENGTH + PREFIX_LENGTH, this.payload, 0, this.payload.length);
        return this.payload;
    }

    /**
     *
     * @param req request packet
     * @return true:same packet false:diff packet
     */
    @Override
    public boolean isSamePacket(BasePacket req) {
        // A match needs four things: this packet needs no ack, isValid holds, the sequences are
        // equal, and isMatch accepts the other packet's type and command. Any packet that is not a
        // FunDoPacket gives false.
        if (req instanceof FunDoPacket) {
            FunDoPacket packet = (FunDoPacket) req;
            return this.isAckDisabled() && this.isValid() && packet.getSequence() == this.getSequence() && this.isMatch(packet);
        } else {
            return false;
        }
    }

    /**
     * Null, or an empty array, makes isMatch fall back to requiring the same command.
     */
    protected int[] getCompatibleCommands() {
        return null;
    }

    // same type, and a command from the compatible list (or the same command if there is none)
    protected boolean isMatch(FunDoPacket packet) {
        if (packet.getType() != this.getType()) {
            return false;
        } else {
            // The list comes from this packet, not the other one. A Type23Packet with command 0x01
            // has the list {0x01, 0x02}, so it matches a packet of command 0x02, while one with
            // command 0x02 has no list and matches only 0x02.
            int[] commands = this.getCompatibleCommands();
            if (null == commands || commands.length == 0) {
                return packet.getCommand() == this.getCommand();
            } else {
                for (int c : commands) {
                    if (packet.getCommand() == c) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    /*****************************************************
     * Parser
     ****************************************************/
    public static class Parser {
        private static final String TAG = Parser.class.getSimpleName();
        /**
         * Unconsumed chunks in arrival order; bufferedLength must stay equal to the sum of their
         * lengths, so every add and remove updates both.
         */
        private final List<byte[]> buffer;
        /**
         * Header decoded from pending, kept between calls while the rest of the body is awaited.
         */
        private FunDoPacket current;
        /**
         * The leading chunks joined until they hold at least 13 bytes; it is used only to decode
         * the header.
         */
        private byte[] pending;
        private int bufferedLength;

        public Parser() {
            this.buffer = new ArrayList<>();
        }

        /**
         * Appends raw if given, then tries to take one packet from the front of the buffer. It
         * returns null when there is nothing or not enough yet, the rejected byte[] chunk when the
         * first chunk cannot start a valid frame, or a FunDoPacket when a full frame passes every
         * check, so callers tell these apart by type. Passing null retries with the data already
         * held, which is needed after a rejection because each call drops only one chunk.
         */
        public synchronized Object feed(@Nullable byte[] raw) {
            if (null != raw) {
                this.buffer.add(raw);
                this.bufferedLength += raw.length;
            }
            if (this.buffer.isEmpty()) {
                return null;
            }
            // for Pkt creation
            int headIndex = 0;
            // A pending kept from an earlier call already covers the header, so headIndex stays 0
            // and the joining loop below is skipped.
            if (this.pending == null) {
                this.pending = this.buffer.get(headIndex++);
            }
            if (this.pending[0] != HEADER_MARKER) {
                //invalid protocol
                Log.v(TAG, "try: invalid protocol");
                byte[] rejected = this.buffer.remove(0);
                this.bufferedLength -= rejected.length;
                this.current = null;
                this.pending = null;
                return rejected;
            }
            // Joins the following chunks until the 13 header and prefix bytes are in hand; chunks
            // of 6 and 10 bytes give a 16-byte pending.
            while (this.pending.length < HEADER_LENGTH + PREFIX_LENGTH) {
                if (this.buffer.size() <= headIndex) {
                    Log.v(TAG, "try: need more");
                    // the header is rebuilt from the buffer on the next call
                    this.pending = null;
                    return null;
                }
                byte[] item = this.buffer.get(headIndex++);
                byte[] data = new byte[this.pending.length + item.length];
                System.arraycopy(this.pending, 0, data, 0, this.pending.length);
                System.arraycopy(item, 0, data, this.pending.length, item.length);
                this.pending = data;
            }
            try {
                // The base constructor throws on a bad marker or short data, even through a
                // subclass; that exception is caught here and turned into a rejection of the first
                // chunk.
                this.current = Factory.parse(this.pending);
            } catch (Exception e) {
                Log.v(TAG, "try: invalid data", e);
                byte[] rejected = this.buffer.remove(0);
                this.bufferedLength -= rejected.length;
                this.current = null;
                this.pending = null;
                return rejected;
            }
            //valid protocol
            if (this.current.getDataLength() != this.current.getLength() + PREFIX_LENGTH) { // dataLen
                Log.v(TAG, "try: invalid len1 or len2");
                byte[] rejected = this.buffer.remove(0);
                this.bufferedLength -= rejected.length;
                this.current = null;
                this.pending = null;
                return rejected;
            }
            Log.v(TAG, "try: len1=" + this.current.getDataLength() + ", len2=" + this.current.getLength() + ", len=" + this.bufferedLength);
            // Total frame size: a payload length of 3 gives 8 + 5 + 3 = 16 bytes. Until the buffer
            // holds that many, current and pending stay set and null is returned.
            int packetLength = HEADER_LENGTH + PREFIX_LENGTH + this.current.getLength();
            if (this.bufferedLength < packetLength) {
                Log.v(TAG, "try: need more");
                return null;
            }
            // Collects the shortest run of leading chunks whose lengths reach packetLength; bytes
            // of the next frame in the last chunk are removed from the buffer along with it.
            int frameIndex = 0;
            int frameLength = 0;
            List<byte[]> frames = new ArrayList<>();
            while (frameIndex < this.buffer.size()) {
                byte[] frame = this.buffer.get(frameIndex++);
                frameLength += frame.length;
                frames.add(frame);
                if (frameLength >= packetLength) {
                    // enough data for the packet
                    break;
                }
            }
            // The checksum covers what follows the header, which may span the first chunks, up
            // to packetLength; extra bytes in the last chunk are left out.
            Crc8 crc8 = new Crc8();
            // Traced for packetLength 16 over two 10-byte chunks: the first gives off 8, len 2,
            // left 6, skip 0; the second gives off 0, len 6, left 0. Exactly the 8 bytes after the
            // header are hashed.
            int skip = HEADER_LENGTH;
            int left = packetLength - HEADER_LENGTH;
            for (byte[] frame : frames) {
                int off = Math.min(skip, frame.length);
                int len = Math.min(left, frame.length - off);
                crc8.update(frame, off, len);
                left -= len;
                skip = Math.max(0, skip - frame.length);
            }
            int checksum = crc8.getValue();
            // A header checksum of zero passes without comparison.
            if ((checksum != this.current.getChecksum()) && (this.current.getChecksum() != 0x00)) {
                // invalid packet
                Log.v(TAG, "try: the c is error: getC=" + this.current.getChecksum() + ", c=" + checksum);
                byte[] rejected = this.buffer.remove(0);
                this.bufferedLength -= rejected.length;
                this.current = null;
                this.pending = null;
                return rejected;
            }
            // valid packet
            while (frameIndex > 0) {
                byte[] consumed = this.buffer.remove(0);
                this.bufferedLength -= consumed.length;
                frameIndex--;
            }
            // The packet's frames become the chunks it was read from.
            this.current.setFrames(frames);
            FunDoPacket packet = this.current;
            this.current = null;
            this.pending = null;
            return packet;
        }

        /**
         * Returns the header decoded while the body is still incomplete, or null between packets.
         */
        public synchronized FunDoPacket getCurrent() {
            return this.current;
        }
    }

    /**
     * Maps the prefix type value to a packet subclass, both for decoding and for building.
     * Unmapped types, and any reflection failure, fall back to a plain FunDoPacket.
     */
    public static class Factory {

        /**
         * Registry keyed by type value. Each class needs a public byte[] constructor for parse and
         * the 9-argument constructor for create, or the fallback is used.
         */
        private static final SparseArrayCompat<Class<? extends FunDoPacket>> classesByType = new SparseArrayCompat<Class<? extends FunDoPacket>>() {
            {
                this.put(0x01, ControlPacket.class);
                this.put(0x02, Type2Packet.class);
                this.put(0x03, FunDoModePacket.class);
                this.put(0x04, Type4Packet.class);
                this.put(0x05, Type5Packet.class);
                this.put(0x06, Type6Packet.class);
                this.put(0x07, FunDoConfigPacket.class);
                this.put(0x08, Type8Packet.class);
                this.put(0x09, Type9Packet.class);
                this.put(0x0A, FunDoControlPacket.class);
                this.put(0x0C, Type12Packet.class);
                this.put(0x0D, Type13Packet.class);
                this.put(0x0E, Type14Packet.class);
                this.put(0x0F, Type15Packet.class);
                this.put(0x10, Type16Packet.class);
                this.put(0x11, Type17Packet.class);
                this.put(0x12, FunDoQueryPacket.class);
                this.put(0x13, FunDoSchedulePacket.class);
                this.put(0x14, Type20Packet.class);
                this.put(0x15, Type21Packet.class);
                this.put(0x16, Type22Packet.class);
                this.put(0x17, Type23Packet.class);
                this.put(0x19, Type25Packet.class);
                this.put(0xFE, Type254Packet.class);
            }
        };

        public static FunDoPacket parse(byte[] raw) {
            // Reads the type at frame offset 8, so raw must hold at least 9 bytes; Parser calls
            // this only with 13 or more.
            int type = raw[8] & 0xFF;
            Class<? extends FunDoPacket> cls = classesByType.get(type);
            if (null != cls) {
                try {
                    Constructor<? extends FunDoPacket> constructor = cls.getConstructor(byte[].class);
                    return constructor.newInstance(raw);
                } catch (Exception e) {
                    Log.w("Pkt", String.format("newInstance: 0x%02X", type), e);
                }
            }
            return new FunDoPacket(raw);
        }

        public static FunDoPacket create(int type, int command, boolean needAck,
                                         boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] payload,
                                         @Nullable Boolean ackOverride,
                                         @Nullable Long timestamp) {
            Class<? extends FunDoPacket> cls = classesByType.get(type);
            if (null != cls) {
                try {
                    // getDeclaredConstructor is used because the 9-argument constructors are
                    // protected, and getConstructor finds public ones only.
                    Constructor<? extends FunDoPacket> constructor = cls.getDeclaredConstructor(int.class, int.class, boolean.class, boolean.class, boolean.class, Integer.class, byte[].class, Boolean.class, Long.class);
                    return constructor.newInstance(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
                } catch (Exception e) {
                    Log.w("Pkt", String.format("newInstance: 0x%02X", type), e);
                }
            }
            return new FunDoPacket(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
        }

        public static FunDoPacket fromBytes(byte[] data) {
            // Builds with needAck false, encrypted set, no broadcast, no override and the next
            // counter sequence.
            return fromRaw(false, true, false, null, data, null, null);
        }

        /**
         * The flag goes in as ackOverride: it sets ack, while needAck stays false and FLAG_ACK is
         * clear.
         */
        public static FunDoPacket fromBytesWithFlag(byte[] data, boolean needAck) {
            return fromRaw(false, true, false, null, data, needAck, null);
        }

        /**
         * Uses the given sequence instead of the shared counter, with no broadcast, override or
         * timestamp.
         */
        public static FunDoPacket fromSequence(boolean needAck, boolean encrypted, int sequence, byte[] raw) {
            return fromRaw(needAck, encrypted, false, sequence, raw, null, null);
        }

        /**
         * Here raw is prefix plus payload, without the 8-byte header. Type is read from byte 0 and
         * command from byte 2, and everything past byte 4 becomes the payload. The index and
         * length bytes are ignored and rebuilt, so raw needs at least 3 bytes, and 5 or fewer give
         * an empty payload.
         */
        public static FunDoPacket fromRaw(boolean needAck,
                                          boolean encrypted, boolean broadcast, @Nullable Integer sequence, byte[] raw,
                                          @Nullable Boolean ackOverride,
                                          @Nullable Long timestamp) {
            int type = raw[0] & 0xFF;
            int command = raw[2] & 0xFF;
            byte[] payload = null;
            if (raw.length > PREFIX_LENGTH) {
                payload = new byte[raw.length - PREFIX_LENGTH];
                System.arraycopy(raw, PREFIX_LENGTH, payload, 0, payload.length);
            }
            return create(type, command, needAck, encrypted, broadcast, sequence, payload, ackOverride, timestamp);
        }
    }

    /**
     * Collects fields for Factory.create. setAck supplies the needAck argument and encrypted
     * starts true, while an unset sequence, ackOverride or timestamp stays null so create's
     * defaults apply. Type and command must be set, since build unboxes them and null throws
     * NullPointerException.
     */
    public static class Builder {

        private boolean ack;
        private boolean encrypted = true;
        private boolean broadcast;
        private Integer sequence;
        private Integer type;
        private Integer command;
        private byte[] payload;
        private Boolean ackOverride;
        private Long timestamp;

        public Builder setAck(boolean ack) {
            this.ack = ack;
            return this;
        }

        private boolean getAck() {
            return this.ack;
        }

        public Builder setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
            return this;
        }

        private boolean isAck() {
            return this.ack;
        }

        public Builder setBroadcast(boolean broadcast) {
            this.broadcast = broadcast;
            return this;
        }

        private boolean getBroadcast() {
            return this.broadcast;
        }

        public Builder setSequence(int sequence) {
            this.sequence = sequence;
            return this;
        }

        private Integer getSequence() {
            return this.sequence;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        private Integer getType() {
            return this.type;
        }

        public Builder setCommand(int command) {
            this.command = command;
            return this;
        }

        private Integer getCommand() {
            return this.command;
        }

        public Builder setPayload(byte[] payload) {
            this.payload = payload;
            return this;
        }

        private byte[] getPayload() {
            return this.payload;
        }
        /**
         * Once this is set, applyAckFlags no longer derives needAck: the value from setAck is kept
         * and this value decides ack.
         */
        public Builder setAckOverride(boolean ackOverride) {
            this.ackOverride = ackOverride;
            return this;
        }
        public Builder setTimestamp(Long timestamp){
            this.timestamp = timestamp;
            return this;
        }

        public FunDoPacket build() {
            return Factory.create(this.type, this.command, this.ack, this.encrypted, this.broadcast, this.sequence, this.payload, this.ackOverride, this.timestamp);
        }

        /**
         * Builds a new packet on each call, so without setSequence each call also takes a fresh
         * counter sequence.
         */
        public byte[] buildBytes() {
            return this.build().getBytes();
        }
    }

    public static Builder createBuilder() {
        return new Builder();
    }
}
