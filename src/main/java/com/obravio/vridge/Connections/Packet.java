/*
 * Frame layout used on the wire: a 4-byte little-endian content size, a 4-byte little-endian type
 * value, then the content bytes. GetBytes writes that layout. The byte-array constructor parses a
 * whole datagram, and ReadFromStreamBlocking reads one packet from a stream, taking the content
 * through readContent.
 */
package com.obravio.vridge.Connections;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Packet {
    public PacketType Type;

    public int ContentSize;
    public byte[] Content;

    public byte[] GetBytes() {
        // For example, a Ping with 1 content byte becomes 9 bytes: 01 00 00 00, the type value,
        // then the content byte.
        byte[] bytePacket = new byte[ContentSize + 8];

        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ContentSize).array();

        System.arraycopy(bytes, 0, bytePacket, 0, 4);

        bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Type.getValue()).array();

        System.arraycopy(bytes, 0, bytePacket, 4, 4);
        if(ContentSize!=0) {
            System.arraycopy(Content, 0, bytePacket, 8, ContentSize);
        }

        return bytePacket;
    }

    public Packet(){

    }

    /**
     * Content stays null. GetBytes and TcpConnection.Send skip the content whenever ContentSize is
     * 0.
     */
    public Packet(PacketType type){
        this.Type=type;
        ContentSize=0;
    }

    public Packet(PacketType type, byte[] content){
        Type=type;
        Content=content;
        ContentSize=content.length;
    }
    public Packet(byte[] bytePacket) {

        if(bytePacket.length<8){
            throw new IllegalArgumentException("Packet malformed.");
        }

        ContentSize = ByteBuffer.wrap(bytePacket, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        Type = PacketType.GetValue(ByteBuffer.wrap(bytePacket, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        int len=bytePacket.length - 8;
        // Rejects a negative size and a size larger than the bytes after the header.
        if (ContentSize < 0 || ContentSize > len) {
            throw new IllegalArgumentException("Packet malformed.");
        }
        // Content takes every byte after the header, which can be more than ContentSize.
        // ConnectionManager reads only up to ContentSize.
        Content = new byte[len];

        if (len != 0) {
            System.arraycopy(bytePacket, 8, Content, 0, len);
        }
    }

    public static Packet ReadFromStreamBlocking(DataInputStream dataInputStream) throws IOException {
        byte[] bytePacket=new byte[8];
        // Blocks until all 8 header bytes arrive. readFully throws EOFException if the stream ends
        // first.
        dataInputStream.readFully(bytePacket,0,8);
        if(bytePacket.length<8){
            throw new IllegalArgumentException("Packet malformed.");
        }

        int contentSize=ByteBuffer.wrap(bytePacket, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int typeInt=ByteBuffer.wrap(bytePacket, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        PacketType type = PacketType.GetValue(typeInt);

        if (contentSize < 0) {
            throw new IOException("Packet malformed.");
        }

        Packet p=new Packet();
        p.ContentSize=contentSize;
        p.Type=type;

        // With size 0, Content stays null.
        if (contentSize != 0) {
            p.Content=readContent(dataInputStream, contentSize);
        }

        return p;
    }

    /**
     * Reads in chunks of at most 8192 bytes, so memory grows with bytes actually received rather
     * than with the header value. For example, 20000 is read as 8192, 8192 and 3616.
     */
    private static byte[] readContent(DataInputStream in, int size) throws IOException {
        int chunkSize = Math.min(size, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }


}
