// A plain stand-in for the PC streaming program, which can't be had here: it plays the PC's side
// of the app's protocol on this machine, with the app's own Packet and PacketType.
//
//   java -cp target/classes standin.PcStandIn [--address A] [--phone P] [--video F] [--mtu N]
//
// --address: this stand-in's address (default 127.0.0.2, a loopback address that is not the app's)
// --phone:   where the discovery datagram goes (default 127.0.0.1)
// --video:   an H.264 Annex-B file to stream in FrameData packets, looped
// --mtu:     datagram size to announce with CCSetMTU before streaming
// Commands on standard input: discard (refuse the next registration), mtu N, reset, drop (leave out
// one datagram of the next frame), quit.
package standin;

import com.obravio.vridge.Connections.Packet;
import com.obravio.vridge.Connections.PacketType;
import com.obravio.vridge.Connections.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PcStandIn {
    static final int PORT_CONTROL = 38216, PORT_DISCOVERY = 38217, PORT_DATA = 18481, PORT_DEBUG = 32512;
    static final int HEADER_SIZE = 24;

    InetAddress address, phone;
    List<byte[]> accessUnits = new ArrayList<>();
    volatile int mtu = 1472;
    volatile boolean discardNext, dropNext, restartVideo;
    volatile Socket control;
    volatile DatagramSocket data;

    PcStandIn() throws IOException {
        address = InetAddress.getByName("127.0.0.2");
        phone = InetAddress.getByName("127.0.0.1");
    }

    public static void main(String[] args) throws Exception {
        PcStandIn pc = new PcStandIn();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--address": pc.address = InetAddress.getByName(args[i + 1]); break;
                case "--phone": pc.phone = InetAddress.getByName(args[i + 1]); break;
                case "--video": pc.accessUnits = readAccessUnits(Files.readAllBytes(Paths.get(args[i + 1]))); break;
                case "--mtu": pc.mtu = Integer.parseInt(args[i + 1]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        System.out.println("PC stand-in at " + pc.address.getHostAddress() + ", " + pc.accessUnits.size() + " access units to stream");
        pc.start(() -> pc.answerDebugDiscovery());
        pc.start(() -> pc.readCommands());
        pc.serveControl();
    }

    void start(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** Announces this PC to the phone, takes its registration and keeps the control channel. */
    void serveControl() throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(address, PORT_CONTROL));
        while (true) {
            start(this::announce);
            try (Socket socket = server.accept()) {
                control = socket;
                DataInputStream in = new DataInputStream(socket.getInputStream());
                Packet registration = Packet.ReadFromStreamBlocking(in);
                if (registration.Type != PacketType.CCPhoneRegistration2)
                    continue;
                printRegistration(registration.Content);
                if (discardNext) {
                    discardNext = false;
                    send(new Packet(PacketType.CCPhoneRegistrationDiscarded));
                    System.out.println("Registration discarded");
                    continue;
                }
                send(new Packet(PacketType.CCPhoneRegistrationAccepted));
                send(new Packet(PacketType.CCSetMTU, intBytes(mtu)));
                send(new Packet(PacketType.CCPrepareForStreaming));
                System.out.println("Registration accepted, streaming prepared");
                startStreaming(socket.getInetAddress());
                while (true) {
                    Packet p = Packet.ReadFromStreamBlocking(in);
                    System.out.println("Control packet: " + p.Type);
                    if (p.Type == PacketType.Ping)
                        send(new Packet(PacketType.Pong));
                }
            } catch (IOException e) {
                System.out.println("Control channel closed: " + e.getMessage());
            } finally {
                control = null;
                if (data != null)
                    data.close();
            }
        }
    }

    void announce() {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 0))) {
            byte[] msg = "Vridge10".getBytes(StandardCharsets.UTF_8);
            while (control == null) {
                socket.send(new DatagramPacket(msg, msg.length, phone, PORT_DISCOVERY));
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("Discovery stopped: " + e.getMessage());
        }
    }

    void printRegistration(byte[] content) {
        ByteBuffer b = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
        int version = b.getInt();
        byte[] name = new byte[b.getInt()];
        b.get(name);
        System.out.println("Registration: protocol " + version + ", phone \"" + new String(name, StandardCharsets.UTF_8)
                + "\", video " + b.getInt() + "x" + b.getInt() + " @30, " + b.getInt() + "x" + b.getInt()
                + " @60, max bitrate " + b.getInt());
    }

    synchronized void send(Packet p) throws IOException {
        OutputStream out = control.getOutputStream();
        out.write(p.GetBytes());
        out.flush();
    }

    /**
     * Debug discovery: answers 83vridge broadcast to UDP 32512, then streams to whoever asked. The
     * phone binds that port too, so this works only with a network stack of its own (pc-netns.sh).
     */
    void answerDebugDiscovery() {
        try (DatagramSocket socket = new DatagramSocket(PORT_DEBUG)) {
            byte[] answer = "94riftcaT".getBytes(StandardCharsets.UTF_8);
            DatagramPacket in = new DatagramPacket(new byte[64], 64);
            while (true) {
                socket.receive(in);
                if (!"83vridge".equals(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8)))
                    continue;
                socket.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                System.out.println("Debug discovery from " + in.getAddress().getHostAddress());
                if (data == null || data.isClosed())
                    startStreaming(in.getAddress());
            }
        } catch (IOException e) {
            System.out.println("No debug discovery: " + e.getMessage());
        }
    }

    void startStreaming(InetAddress phoneAddress) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, PORT_DATA));
        socket.connect(phoneAddress, PORT_DATA);
        data = socket;
        start(() -> receiveData(socket));
        start(() -> streamFrames(socket));
    }

    /** FrameData packets at 30 per second: a rising orientation number, then one access unit. */
    void streamFrames(DatagramSocket socket) {
        int packetNumber = 0, datagramNumber = 0, orientation = 0, next = 0;
        try {
            while (!socket.isClosed() && !accessUnits.isEmpty()) {
                if (restartVideo || next == accessUnits.size()) {
                    restartVideo = false;
                    next = 0;
                }
                byte[] unit = accessUnits.get(next++);
                byte[] content = ByteBuffer.allocate(4 + unit.length).order(ByteOrder.LITTLE_ENDIAN).putInt(++orientation).put(unit).array();
                byte[] bytes = new Packet(PacketType.FrameData, content).GetBytes();

                int partSize = mtu - HEADER_SIZE;
                int parts = (bytes.length + partSize - 1) / partSize;
                boolean drop = dropNext && parts > 1;
                for (int part = 1; part <= parts; part++) {
                    int offset = (part - 1) * partSize, size = Math.min(partSize, bytes.length - offset);
                    DatagramPacket d = datagram(datagramNumber++, packetNumber, part, parts, bytes, offset, size);
                    if (drop && part == parts) {
                        dropNext = false;
                        System.out.println("Left out datagram " + part + " of frame packet " + packetNumber);
                        continue;
                    }
                    try {
                        socket.send(d);
                    } catch (PortUnreachableException e) {
                        // The phone has not bound its data port yet.
                    }
                }
                packetNumber++;
                Thread.sleep(33);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("Streaming stopped: " + e);
        }
    }

    /** Prints what the phone sends on the data link; answers its pings. */
    void receiveData(DatagramSocket socket) {
        DatagramPacket in = new DatagramPacket(new byte[65536], 65536);
        try {
            while (true) {
                try {
                    socket.receive(in);
                } catch (PortUnreachableException e) {
                    continue;
                }
                byte[] d = Arrays.copyOfRange(in.getData(), HEADER_SIZE, in.getLength());
                Packet p = new Packet(d);
                if (p.Type == PacketType.HeadRotation) {
                    int number = Utils.GetIntFromBytes(Arrays.copyOfRange(p.Content, 64, 68));
                    // One line a second is enough to follow the head.
                    if (number % 75 == 1) {
                        float[] m = new float[16];
                        ByteBuffer.wrap(p.Content).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(m);
                        System.out.println("HeadRotation #" + number + " head view " + Arrays.toString(m));
                    }
                } else {
                    System.out.println("Data packet: " + p.Type);
                    if (p.Type == PacketType.KeyFrameRequest)
                        restartVideo = true;
                    if (p.Type == PacketType.Ping)
                        sendData(socket, new Packet(PacketType.Pong, new byte[1]));
                }
            }
        } catch (IOException e) {
            System.out.println("Data link closed: " + e.getMessage());
        }
    }

    void sendData(DatagramSocket socket, Packet p) throws IOException {
        byte[] bytes = p.GetBytes();
        socket.send(datagram(0, 0, 1, 1, bytes, 0, bytes.length));
    }

    /** One part of a packet behind the app's 24-byte datagram header. */
    static DatagramPacket datagram(int datagramNumber, int packetNumber, int part, int parts, byte[] bytes, int offset, int size) {
        ByteBuffer d = ByteBuffer.allocate(HEADER_SIZE + size).order(ByteOrder.LITTLE_ENDIAN);
        d.putInt(datagramNumber).putInt(packetNumber).putInt(part).putInt(parts).putInt(bytes.length).putInt(size);
        d.put(bytes, offset, size);
        return new DatagramPacket(d.array(), d.capacity());
    }

    void readCommands() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                switch (words[0]) {
                    case "discard": discardNext = true; break;
                    case "drop": dropNext = true; break;
                    case "reset": send(new Packet(PacketType.CCResetTracking)); break;
                    case "mtu":
                        mtu = Integer.parseInt(words[1]);
                        send(new Packet(PacketType.CCSetMTU, intBytes(mtu)));
                        break;
                    case "quit": System.exit(0);
                    default: System.out.println("Commands: discard, drop, reset, mtu N, quit");
                }
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("Command failed: " + e);
        }
    }

    static byte[] intBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * Splits an Annex-B stream into access units: the NAL units up to and with each picture, each
     * behind a four-byte start code.
     */
    static List<byte[]> readAccessUnits(byte[] stream) {
        List<byte[]> units = new ArrayList<>();
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        int start = nextStartCode(stream, 0);
        while (start >= 0) {
            int payload = start + (stream[start + 2] == 1 ? 3 : 4);
            int end = nextStartCode(stream, payload);
            int stop = end < 0 ? stream.length : end;
            unit.write(new byte[]{0, 0, 0, 1}, 0, 4);
            unit.write(stream, payload, stop - payload);
            int type = stream[payload] & 0x1F;
            if (type >= 1 && type <= 5) {
                units.add(unit.toByteArray());
                unit.reset();
            }
            start = end;
        }
        return units;
    }

    static int nextStartCode(byte[] s, int from) {
        for (int i = from; i + 3 < s.length; i++) {
            if (s[i] == 0 && s[i + 1] == 0 && (s[i + 2] == 1 || (s[i + 2] == 0 && s[i + 3] == 1)))
                return i;
        }
        return -1;
    }
}
