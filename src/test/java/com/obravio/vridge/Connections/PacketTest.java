/*
 * Tests the packet framing: a packet is rebuilt from its own bytes by both the byte-array
 * constructor and the blocking stream reader, truncated or negative-size input is refused, and
 * every PacketType value maps back to itself.
 */
package com.obravio.vridge.Connections;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/**
 * The packet framing that every channel rests on: [int size][int type][content], little-endian.
 */
public class PacketTest {

    @Test
    public void aPacketReadsBackFromItsBytes() throws IOException {
        // The content is the little-endian int 0x05DC, which is 1500, read back at the content
        // check below.
        Packet sent = new Packet(PacketType.CCSetMTU, new byte[]{(byte) 0xDC, 0x05, 0, 0});
        byte[] bytes = sent.GetBytes();
        // The first int is the content size, so 4 content bytes give the bytes 4, 0, 0, 0.
        assertArrayEquals(new byte[]{4, 0, 0, 0}, java.util.Arrays.copyOf(bytes, 4));

        Packet read = Packet.ReadFromStreamBlocking(new DataInputStream(new ByteArrayInputStream(bytes)));
        assertEquals(PacketType.CCSetMTU, read.Type);
        assertEquals(1500, Utils.GetIntFromBytes(read.Content));
        assertEquals(PacketType.CCSetMTU, new Packet(bytes).Type);
    }

    @Test
    public void malformedPacketsAreRefused() {
        // With an 8-byte header, a 10-byte content makes an 18-byte packet whose size field says
        // 10.
        byte[] tooShort = new Packet(PacketType.FrameData, new byte[10]).GetBytes();
        // Cut to 12 bytes, only 4 of the 10 promised content bytes remain.
        assertThrows(IllegalArgumentException.class, () -> new Packet(java.util.Arrays.copyOf(tooShort, 12)));
        // Seven bytes cannot even hold the two header ints.
        assertThrows(IllegalArgumentException.class, () -> new Packet(new byte[7]));

        // Four 0xFF bytes read little-endian give a size of -1.
        byte[] negative = {-1, -1, -1, -1, 0, 0, 0, 0};
        assertThrows(IOException.class, () -> Packet.ReadFromStreamBlocking(new DataInputStream(new ByteArrayInputStream(negative))));
    }

    @Test
    public void everyTypeHasItsOwnWireValue() {
        for (PacketType type : PacketType.values())
            assertEquals(type, PacketType.GetValue(type.getValue()));
        // -1 belongs to no type, so the lookup gives null.
        assertNull(PacketType.GetValue(-1));
    }
}
