/*
 * Plays the PC end of the link for tests on two loopback addresses. A TCP server accepts the
 * phone's control connection, either after repeated UDP announcements or after a typed address. It
 * then checks that the first packet is a registration. The test then pushes control packets with
 * send. After openData, packets go to the phone split into 24-byte-headed datagrams, and
 * single-datagram replies are read back by type. Control connections need announceAndAccept or
 * acceptManual first, and data calls need openData; close releases whatever was opened.
 */
package com.obravio.vridge;

import com.obravio.vridge.Connections.Packet;
import com.obravio.vridge.Connections.PacketType;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * The PC's side of the protocol, played by a test on loopback: 127.0.0.2 for the PC, 127.0.0.1 for
 * the phone.
 */
public class FakePc implements Closeable {
    /**
     * Giving the PC and the phone separate loopback addresses lets both bind the same ports, such
     * as 18481 for data.
     */
    static final InetAddress ADDRESS = address("127.0.0.2");
    static final InetAddress PHONE = address("127.0.0.1");

    /**
     * Created unbound so that address reuse can be set before the bind.
     */
    final ServerSocket server = new ServerSocket();
    Socket control;
    DatagramSocket data;

    FakePc() throws IOException {
        // Lets each test case bind the same port again soon after the previous case closed it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(ADDRESS, 38216));
        server.setSoTimeout(10000);
    }

    /** Announces the PC until the phone connects, then reads its registration. */
    Packet announceAndAccept() throws IOException {
        // Port 0 gives the announcer any free port; only its address matters to the phone.
        try (DatagramSocket announcer = new DatagramSocket(new InetSocketAddress(ADDRESS, 0))) {
            byte[] msg = "Vridge10".getBytes(StandardCharsets.UTF_8);
            // A short accept timeout makes the loop announce about every 200 ms, up to 50 times,
            // which is roughly 10 seconds.
            server.setSoTimeout(200);
            for (int i = 0; control == null && i < 50; i++) {
                announcer.send(new DatagramPacket(msg, msg.length, PHONE, 38217));
                try {
                    control = server.accept();
                } catch (SocketTimeoutException notYet) {
                }
            }
            // Restores the longer accept timeout once the phone has connected or the tries run
            // out.
            server.setSoTimeout(10000);
        }
        return readRegistration();
    }

    /** A typed address: the phone's reachability probe, then its registration. */
    Packet acceptManual() throws IOException {
        // The first connection is the reachability probe and carries nothing, so it is closed at
        // once. The second connection is the real control connection.
        server.accept().close();
        control = server.accept();
        return readRegistration();
    }

    private Packet readRegistration() throws IOException {
        control.setSoTimeout(10000);
        Packet registration = Packet.ReadFromStreamBlocking(new DataInputStream(control.getInputStream()));
        // Anything other than a registration as the first control packet fails the test.
        assertEquals(PacketType.CCPhoneRegistration2, registration.Type);
        return registration;
    }

    void send(Packet p) throws IOException {
        control.getOutputStream().write(p.GetBytes());
    }

    void openData() throws IOException {
        // A null address makes an unbound socket, so reuse can be set before binding.
        data = new DatagramSocket(null);
        data.setReuseAddress(true);
        data.bind(new InetSocketAddress(ADDRESS, 18481));
        // Connecting fixes the phone as the target of send and the only source receive accepts.
        data.connect(PHONE, 18481);
        data.setSoTimeout(10000);
    }

    /** One packet in datagrams of the app's 24-byte header and partSize bytes. */
    void sendData(int packetNumber, Packet p, int partSize, boolean leaveOutLast) throws IOException {
        byte[] bytes = p.GetBytes();
        // Rounds up. For example, frame(1, 7, 8, 5) is 8 + 3004 = 3012 bytes, which split at 1448
        // gives three parts of 1448, 1448 and 116 bytes.
        int parts = (bytes.length + partSize - 1) / partSize;
        // Parts are numbered from 1. With leaveOutLast, the final part is never sent, which looks
        // to the phone like a lost datagram.
        for (int part = 1; part <= parts - (leaveOutLast ? 1 : 0); part++) {
            int offset = (part - 1) * partSize, size = Math.min(partSize, bytes.length - offset);
            ByteBuffer d = ByteBuffer.allocate(24 + size).order(ByteOrder.LITTLE_ENDIAN);
            // Six little-endian ints make the 24-byte header: zero, the packet number, the part
            // index, the part count, the whole packet's length and this part's length.
            d.putInt(0).putInt(packetNumber).putInt(part).putInt(parts).putInt(bytes.length).putInt(size);
            d.put(bytes, offset, size);
            data.send(new DatagramPacket(d.array(), d.capacity()));
        }
    }

    /** The next single-datagram packet from the phone of the given type. */
    Packet receive(PacketType type) throws IOException {
        DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
        while (true) {
            data.receive(in);
            // Drops the 24-byte header and parses the rest as one whole packet.
            Packet p = new Packet(Arrays.copyOfRange(in.getData(), 24, in.getLength()));
            // Other types are skipped. If no match comes, receive throws SocketTimeoutException
            // after 10 seconds.
            if (p.Type == type)
                return p;
        }
    }

    /** FrameData: the orientation number, then H.264 units behind four-byte start codes. */
    static Packet frame(int orientation, int... nalTypes) {
        // Each unit takes 1000 bytes: a four-byte start code, one header byte and 995 payload
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(4 + nalTypes.length * 1000).order(ByteOrder.LITTLE_ENDIAN).putInt(orientation);
        for (int type : nalTypes) {
            // The header byte carries the unit type in its low five bits. For example, type 7
            // gives 0x67, the byte StreamingTest looks for after the start code.
            b.put(new byte[]{0, 0, 0, 1, (byte) (0x60 | type)});
            b.put(new byte[995]);
            // An absolute put on the unit's last byte, so each unit ends in 0x80 rather than zero.
            b.put(b.position() - 1, (byte) 0x80);
        }
        return new Packet(PacketType.FrameData, b.array());
    }

    @Override
    public void close() throws IOException {
        // The control and data sockets exist only after an accept or openData, so each may still
        // be null.
        if (control != null)
            control.close();
        if (data != null)
            data.close();
        server.close();
    }

    static InetAddress address(String name) {
        try {
            return InetAddress.getByName(name);
        } catch (IOException e) {
            // A test failure stands in for the checked exception, so callers, including the static
            // fields above, need no handler.
            throw new AssertionError(e);
        }
    }
}
