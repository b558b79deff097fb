/*
 * Builds FunDo frames with the packet builders, encodes them, and parses them back through
 * FunDoPacket.Parser fed 20-byte chunks. The Factory must return the subclass that fits each
 * frame's type. GattRequest is checked for matching replies to requests by type, sequence and
 * related command code, for when a request counts as complete, and for where its timeout comes
 * from. The parser tests also show how bad or partial chunks are handed back or held until the
 * rest arrives.
 */
package com.valbelia.bluetooth.pkt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valbelia.bluetooth.conn.GattRequest;
import com.valbelia.bluetooth.pkt.FunDo.ControlPacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoControlPacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoPacket;
import com.valbelia.bluetooth.pkt.FunDo.FunDoSchedulePacket;
import com.valbelia.bluetooth.pkt.FunDo.Type17Packet;
import com.valbelia.bluetooth.pkt.FunDo.Type25Packet;
import com.valbelia.bluetooth.pkt.FunDo.Type2Packet;
import com.valbelia.bluetooth.pkt.FunDo.Type4Packet;
import com.valbelia.bluetooth.utils.Crc8;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * FunDo frames built, encoded, parsed from chunks, and replies matched to requests.
 */
@RunWith(RobolectricTestRunner.class)
public class FunDoPacketTest {

    /**
     * Splits bytes into pieces of size bytes, the last one shorter; a 38-byte frame at size 20
     * gives 20 and 18.
     */
    private static List<byte[]> chunks(byte[] bytes, int size) {
        List<byte[]> chunks = new ArrayList<>();
        for (int off = 0; off < bytes.length; off += size) {
            chunks.add(Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + size)));
        }
        return chunks;
    }

    /**
     * Asserts that nothing comes back before the last chunk, so a frame is returned only once all
     * its bytes have arrived.
     */
    private static FunDoPacket feedAll(FunDoPacket.Parser parser, byte[] bytes) {
        Object result = null;
        for (byte[] chunk : chunks(bytes, 20)) {
            assertNull(result);
            result = parser.feed(chunk);
        }
        return (FunDoPacket) result;
    }

    @Test
    public void builtFrameParsesBackFromChunks() {
        byte[] payload = new byte[25];
        Arrays.fill(payload, (byte) 0x5A);
        // A 25-byte payload makes the frame longer than one 20-byte chunk, so parsing has to join
        // pieces.
        FunDoPacket built = Type25Packet.newBuilder().setCommand(Type25Packet.COMMAND_3).setSequence(0x1234).setPayload(payload).build();
        byte[] frame = built.getBytes();

        assertEquals(FunDoPacket.HEADER_MARKER, frame[0]);
        // An 8-byte header, 5 more bytes counted in the data length, then the payload: 8 + 5 + 25
        // = 38; getDataLength is the 30 bytes after the header.
        assertEquals(8 + 5 + 25, frame.length);
        assertEquals(5 + 25, built.getDataLength());
        // The checksum covers only the bytes after the 8-byte header.
        assertEquals(Crc8.calculate(Arrays.copyOfRange(frame, 8, frame.length)), built.getChecksum());

        FunDoPacket parsed = feedAll(new FunDoPacket.Parser(), frame);
        assertTrue(parsed instanceof Type25Packet);
        assertEquals(Type25Packet.TYPE, parsed.getType());
        assertEquals(Type25Packet.COMMAND_3, parsed.getCommand());
        assertEquals(0x1234, parsed.getSequence());
        assertArrayEquals(payload, parsed.getPayload());
        // Encoding the parsed packet must give back exactly the original bytes.
        assertArrayEquals(frame, parsed.toBytes());
    }

    @Test
    public void factoryGivesEachTypeItsClass() {
        FunDoPacket control = ControlPacket.create().setKey(20).setTag(13156).build();
        assertTrue(FunDoPacket.Factory.parse(control.getBytes()) instanceof ControlPacket);
        assertEquals(13156, ((ControlPacket) FunDoPacket.Factory.parse(control.getBytes())).getTag());

        // These six bytes must give a Type4Packet with command 7 and payload {9}, and its full
        // frame must parse back to the same class.
        FunDoPacket fromBytes = FunDoPacket.Factory.fromBytes(new byte[]{0x04, 0, 0x07, 0, 1, 9});
        assertTrue(fromBytes instanceof Type4Packet);
        assertEquals(7, fromBytes.getCommand());
        assertArrayEquals(new byte[]{9}, fromBytes.getPayload());
        assertTrue(FunDoPacket.Factory.parse(fromBytes.getBytes()) instanceof Type4Packet);
        assertTrue(FunDoPacket.Factory.parse(Type17Packet.newBuilder().setCommand(5).buildBytes()) instanceof Type17Packet);
    }

    @Test
    public void parserHandsBackBadChunksAndResyncs() {
        FunDoPacket.Parser parser = new FunDoPacket.Parser();
        byte[] good = Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_1).setPayload(new byte[]{1, 2}).buildBytes();

        // Each copy breaks one field; the parser hands back the same array object instead of a
        // packet, and the good frame after them still parses, so a bad chunk leaves nothing
        // buffered.
        byte[] wrongMarker = good.clone();
        wrongMarker[0] = 0x11;
        assertSame(wrongMarker, parser.feed(wrongMarker));

        byte[] wrongLength = good.clone();
        wrongLength[3]++;
        assertSame(wrongLength, parser.feed(wrongLength));

        byte[] wrongCrc = good.clone();
        wrongCrc[5]++;
        assertSame(wrongCrc, parser.feed(wrongCrc));

        FunDoPacket parsed = (FunDoPacket) parser.feed(good);
        assertEquals(Type2Packet.COMMAND_1, parsed.getCommand());
        // With nothing buffered, feeding null gives null.
        assertNull(parser.feed(null));
    }

    @Test
    public void frameSplitAcrossChunksWaitsForTheRest() {
        FunDoPacket.Parser parser = new FunDoPacket.Parser();
        byte[] frame = Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_1).setPayload(new byte[10]).buildBytes();

        // The first two pieces return null while the parser holds them; the third completes the
        // frame.
        assertNull(parser.feed(Arrays.copyOfRange(frame, 0, 5)));
        assertNull(parser.feed(Arrays.copyOfRange(frame, 5, 15)));
        assertTrue(parser.feed(Arrays.copyOfRange(frame, 15, frame.length)) instanceof Type2Packet);
    }

    @Test
    public void plainBytesAreNoFrame() {
        // Bytes that are not a frame still make a BasePacket that gives back the same bytes, and a
        // request built from them expects no reply, unlike one built from a FunDo frame.
        BasePacket packet = BasePacket.PacketEncoder.parse(new byte[]{1, 2, 3});
        assertFalse(packet instanceof FunDoPacket);
        assertArrayEquals(new byte[]{1, 2, 3}, packet.toBytes());
        assertFalse(GattRequest.builder(new byte[]{1, 2, 3}).build().expectsResponse());
        assertTrue(GattRequest.builder(Type2Packet.newBuilder().setCommand(1).buildBytes()).build().expectsResponse());
    }

    @Test
    public void replyMatchesItsRequestBySequenceAndRelatedCode() {
        // Command 44 with sequence 50 is answered by 45 or 44 with that sequence, but not by
        // another sequence, by 47, or by the same numbers in another packet type.
        GattRequest request = GattRequest.builder(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_44).setSequence(50)).build();

        assertTrue(request.matches(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_45).setSequence(50).build()));
        assertTrue(request.matches(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_44).setSequence(50).build()));
        assertFalse("other sequence", request.matches(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_45).setSequence(51).build()));
        assertFalse("unrelated command", request.matches(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_47).setSequence(50).build()));
        assertFalse("other type", request.matches(Type25Packet.newBuilder().setCommand(Type2Packet.COMMAND_45).setSequence(50).build()));

        // Key 20 is answered by key 21 with the same tag, but not by 22.
        GattRequest handshake = GattRequest.builder(ControlPacket.create().setKey(20).setTag(13156)).build();
        assertTrue(handshake.matches(ControlPacket.create().setKey(21).setTag(13156).build()));
        assertFalse(handshake.matches(ControlPacket.create().setKey(22).setTag(13156).build()));

        // Code 160 has a list of reply codes; 161 is on it and 166 is not.
        GattRequest option = GattRequest.builder(FunDoControlPacket.newBuilder().setCommand(FunDoControlPacket.CODE_160)
                .setSequence(50).setPayload(new byte[]{6})).build();
        assertTrue(option.matches(FunDoControlPacket.newBuilder().setCommand(FunDoControlPacket.CODE_161).setSequence(50).build()));
        assertFalse("not in 160's list", option.matches(FunDoControlPacket.newBuilder().setCommand(FunDoControlPacket.CODE_166).setSequence(50).build()));

        // A request that expects no response matches nothing, even a reply that would otherwise
        // fit.
        GattRequest unanswered = GattRequest.builder(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_44).setSequence(50))
                .setExpectResponse(false).build();
        assertFalse(unanswered.matches(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_45).setSequence(50).build()));
    }

    @Test
    public void requestIsCompleteOnItsLastReply() {
        // The request completes when its reply, command 45, is recorded; one built from raw bytes
        // completes once its state is SENT, which the test sets directly.
        GattRequest request = GattRequest.builder(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_44)).build();
        assertFalse(request.isComplete());
        request.recordPacket(Type2Packet.newBuilder().setCommand(Type2Packet.COMMAND_45).build());
        assertTrue(request.isComplete());

        GattRequest unanswered = GattRequest.builder(new byte[]{1}).build();
        assertFalse(unanswered.isComplete());
        unanswered.state = GattRequest.RequestState.SENT;
        assertTrue(unanswered.isComplete());
    }

    @Test
    public void timeoutComesFromTheCommandTable() {
        // CODE_3 takes 19000 ms from the command table, CODE_4 has no entry and gives null, and a
        // value set with setTimestamp is returned as the timeout, 500 here.
        assertEquals(Long.valueOf(19000L), FunDoSchedulePacket.newBuilder().setCommand(FunDoSchedulePacket.CODE_3).build().getTimeout());
        assertNull(FunDoSchedulePacket.newBuilder().setCommand(FunDoSchedulePacket.CODE_4).build().getTimeout());
        assertEquals(Long.valueOf(500L), Type2Packet.newBuilder().setCommand(1).setTimestamp(500L).build().getTimeout());
    }
}
