/*
 * Sends and receives packets over UDP, splitting each outgoing packet into datagrams that carry a
 * 24-byte header and rebuilding incoming packets from those datagrams. A handshake binds a local
 * socket to the fixed port and connects it to the server, either on an AsyncTask (TryToConnect) or
 * on the caller's thread (ConnectBlocking). On success it starts a maximum-priority reader thread
 * and monitoring. The socket, IsConnected and serverAddress are shared between the sending side
 * and the reader thread. The reader passes on only whole packets newer than the last one it passed
 * on, discards older partial packets and requests a key frame when it does.
 */
package com.obravio.vridge.Connections;

import android.os.AsyncTask;

import com.obravio.common.util.stats.FrameTimings;
import com.obravio.vridge.Vridge;
import com.obravio.vridge.utils.Diagnostics;
import com.obravio.vridge.utils.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class UdpConnection extends Connection {

    /**
     * Largest datagram sent or received; also the size of the reader's receive buffer. With the
     * 24-byte header, each datagram carries up to 1448 payload bytes.
     */
    public static int TotalSize = 1472;
    private static int ContentSize;

    public static final String TAG = "UDPCon";

    public UdpConnection(ConnectionManager _manager){
        manager = _manager;
        // HeaderSize is an instance field whose initializer has already run before the constructor
        // body, so ContentSize here is 1472 - 24 = 1448.
        ContentSize = TotalSize - HeaderSize;
        Logger.d(TAG, "Content size set to " + ContentSize);
    }

    private ConnectionManager manager;

    InetAddress serverAddress;

    private int port = 18481;
    byte[] inputBuffer;

    private int HeaderSize = 24;    //6*4bytes

    /**
     * The packet number goes up once per Send call and the datagram number once per datagram;
     * neither is reset in this class.
     */
    private int SenderPacketNumber = 0;
    private int SenderDatagramNumber = 0;

    DatagramSocket socket;
    /**
     * Returns true at once whatever the outcome; success is acted on later in
     * ConnectTask.onPostExecute.
     */
    @Override
    public boolean TryToConnect(InetAddress ip) {
        serverAddress = ip;
        ConnectTask ct = new ConnectTask();
        ct.execute();
        return true;
    }

    /**
     * Handshake wraps socket setup failures in RuntimeException, and those are rethrown here;
     * other exceptions are only printed and the method returns false.
     */
    @Override
    public boolean ConnectBlocking(InetAddress ip) {
        boolean status = false;
        serverAddress = ip;
        try {
            if (Handshake()){
                OnSuccessfulHandshake();
                status = true;
            }
        } catch (Exception e){
            if (e instanceof  RuntimeException) throw e;
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Clearing IsConnected ends the reader loop. A receive blocked at that moment fails with an
     * IOException and takes the reader's crash path.
     */
    @Override
    public void Disconnect() {
        Logger.e(TAG, "Socket disconnecting");
        if (socket != null && !socket.isClosed())
            socket.close();
        IsConnected = false;
    }

    @Override
    public void Send(Packet p) {
        if (!IsConnected) return;
        byte[] bytes = p.GetBytes();
        SendDatagrams(bytes);
    }

    private void SendDatagrams(byte[] buffer){
        // Example: a 3000-byte packet gives ceil(3000 / 1448) = 3 parts of 1448, 1448 and 104
        // bytes. An empty buffer gives 0 parts, but the do-while still sends one header-only
        // datagram.
        int totalParts = (int)Math.ceil((float)buffer.length / (float)ContentSize);
        int processed = 0;
        int partNumber = 0;
        do {
            RCDatagramHeader tempHeader = new RCDatagramHeader();
            // Part numbers start at 1, and the receiver places part n at offset (n - 1) *
            // ContentSize.
            tempHeader.PacketPartNumber = ++partNumber;
            tempHeader.PacketTotalParts = totalParts;
            tempHeader.DatagramNumber = SenderDatagramNumber++;
            tempHeader.PacketNumber = SenderPacketNumber;
            tempHeader.TotalDataSize = buffer.length;
            int realLen = Math.min(buffer.length - processed, ContentSize);
            tempHeader.DataSize = realLen;

            // Each datagram is sized to its actual payload, so the last part of a packet is
            // usually shorter.
            byte[] datagramData = new byte[realLen + HeaderSize];
            System.arraycopy(tempHeader.GetBytes(), 0, datagramData, 0, HeaderSize);
            System.arraycopy(buffer, processed, datagramData, HeaderSize, realLen);
            try {
                DatagramPacket p = new DatagramPacket(datagramData, datagramData.length);
                socket.send(p);
                Diagnostics.counterPacketsSent++;
            } catch (IOException e) {
                Logger.e(TAG, "Can't send UDP packet: " + e.getMessage());
            }
            processed += realLen;
        }while (processed < buffer.length);
        // The packet number is incremented only after the loop, so every part of one packet shares
        // it.
        SenderPacketNumber++;
    }

    /**
     * Closes any earlier socket, then makes up to 4 attempts. A SocketException ends the handshake
     * at once as a RuntimeException, while any other IOException waits 2 seconds and retries.
     * After 4 failed attempts it returns false.
     */
    private Boolean Handshake()  {
        try {
            if (socket != null && !socket.isClosed()) {
                Logger.i(TAG, "Socket already active. Closing.");
                socket.close();
            }
        } catch (Exception x) {
            Logger.e(TAG, "Cannot close active socket " + x);
        }
        for (int i = 4; i > 0; --i) {
            try {
                Logger.d(TAG, "Attempting to bind listen socket.");
                // The socket is created unbound so that address reuse can be enabled before bind,
                // letting the same port be bound again after a previous close.
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(port));
                // The reader relies on this timeout: if no datagram arrives for 4 seconds, receive
                // throws an IOException and the reader treats it as a crash.
                socket.setSoTimeout(4000); //4 second timeout
                Logger.d(TAG, "Attempting to connect to remote socket: " + serverAddress.toString());
                socket.connect(serverAddress, port);

                // Asks for an 8 MiB receive buffer; the system may grant less, which is why the
                // actual size is logged.
                socket.setReceiveBufferSize(8388608);
                Logger.d(TAG, "Connected to remote UDP endpoint with buffer size: " + socket.getReceiveBufferSize());

                IsConnected = true;
                return true;
            } catch (SocketException e) {
                Logger.d(TAG, "SocketException during handshake: " + e.getMessage());
                if (e.getMessage().toUpperCase().contains("EADDRINUSE")) {
                }
                throw new RuntimeException(e);
            } catch (IOException e) {
                Logger.d(TAG, "IOException during handshake: " + e.getMessage());
                //wait 2 sec and try to bind socket again
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                continue;
            }
        }
        IsConnected = false;
        return false;
    }

    /**
     * doInBackground runs the blocking handshake off the main thread, and onPostExecute starts the
     * reader on the main thread only if it succeeded.
     */
    class ConnectTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected void onPostExecute(Boolean status) {
            if (status)
                OnSuccessfulHandshake();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return Handshake();
        }
    }

    /**
     * Handshake has already set IsConnected to true, which the reader's loop needs in order to
     * run.
     */
    private void OnSuccessfulHandshake(){
        Logger.d(TAG, "Connection ok. Starting reader.");
        ReaderThread rt = new ReaderThread();
        rt.setPriority(Thread.MAX_PRIORITY);
        rt.start();
        StartMonitoring();
    }

    /**
     * Wire layout is six 4-byte ints at offsets 0 to 20. GetBytes and the parsing constructor must
     * keep the same order.
     */
    class RCDatagramHeader {
        //start 0
        public int DatagramNumber;
        //start 4
        public int PacketNumber;
        //start 8
        public int PacketPartNumber;
        //start 12
        public int PacketTotalParts;
        //start 16
        public int TotalDataSize;
        //start 20
        public int DataSize;

        public RCDatagramHeader(byte[] data){
            DatagramNumber = Utils.GetIntFromBytes(Arrays.copyOfRange(data, 0,4));
            PacketNumber = Utils.GetIntFromBytes(Arrays.copyOfRange(data, 4,8));
            PacketPartNumber = Utils.GetIntFromBytes(Arrays.copyOfRange(data, 8,12));
            PacketTotalParts = Utils.GetIntFromBytes(Arrays.copyOfRange(data, 12,16));
            TotalDataSize = Utils.GetIntFromBytes(Arrays.copyOfRange(data, 16,20));
            DataSize = Utils.GetIntFromBytes(Arrays.copyOfRange(data, 20,24));
        }

        public RCDatagramHeader(){}

        /**
         * Each field is written in little-endian order.
         */
        public byte[] GetBytes() {
            byte[] data = new byte[HeaderSize];
            byte[] b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(DatagramNumber).array();
            System.arraycopy(b, 0, data, 0, 4);
            b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(PacketNumber).array();
            System.arraycopy(b, 0, data, 4, 4);
            b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(PacketPartNumber).array();
            System.arraycopy(b, 0, data, 8, 4);
            b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(PacketTotalParts).array();
            System.arraycopy(b, 0, data, 12, 4);
            b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(TotalDataSize).array();
            System.arraycopy(b, 0, data, 16, 4);
            b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(DataSize).array();
            System.arraycopy(b, 0, data, 20, 4);
            return data;
        }
    }

    class ReaderThread extends Thread {

        /**
         * Partial packets keyed by packet number, in insertion order.
         */
        HashMap<Integer, RCReceivedPacket> receivedPackets = new LinkedHashMap<Integer, RCReceivedPacket>();
        /**
         * Starting at -1 lets packet 0 be passed on.
         */
        int lastFullPacket = -1;

        public ReaderThread(){

        }

        DatagramPacket inPacket;

        @Override
        public void run() {

            byte[] recvBuf = new byte[TotalSize];
            // One packet object is reused for every receive. Datagrams longer than TotalSize are
            // cut to fit the buffer.
            inPacket = new DatagramPacket(recvBuf, recvBuf.length);
            try {
                while (IsConnected) {

                    try {
                        socket.receive(inPacket);
                    } catch (PortUnreachableException pu) {
                        // Unreachable-port errors are waited out rather than ending the
                        // connection.
                        Logger.w(TAG, "Port unreachable, waiting...");
                        Thread.sleep(750);
                        continue;
                    } catch (IOException io) {
                        Logger.e(TAG, "Can't start reader - " + io.getMessage());
                        Disconnect();
                        Vridge.VridgeControl.OnDataConnectionCrash();
                        break;
                    }

                    // Datagrams from any other host are ignored.
                    if (!inPacket.getAddress().equals(serverAddress))
                        continue;

                    Diagnostics.counterPacketsReceived++;

                    //process fragments
                    //check header
                    RCDatagramHeader dh = new RCDatagramHeader(Arrays.copyOfRange(inPacket.getData(),0,HeaderSize));

                    // The first part to arrive, whatever its number, creates the entry and sizes
                    // the buffer from its TotalDataSize.
                    if (!receivedPackets.containsKey(dh.PacketNumber))
                        receivedPackets.put(dh.PacketNumber, new RCReceivedPacket(dh));

                    receivedPackets.get(dh.PacketNumber).AddDatagram(dh, Arrays.copyOfRange(inPacket.getData(), HeaderSize, HeaderSize + dh.DataSize));

                    if (receivedPackets.get(dh.PacketNumber).IsComplete()) {
                        // A packet that completes after a newer one has been passed on is dropped,
                        // but it is still removed below.
                        if (dh.PacketNumber > lastFullPacket){
                            byte[] data = receivedPackets.get(dh.PacketNumber).Data;
                            Packet packet = new Packet(data);
                            FrameTimings.stamp(data, packet.Content, FrameTimings.REASSEMBLED);
                            manager.ProcessPacket(packet);
                            lastFullPacket = dh.PacketNumber;
                        }

                        receivedPackets.remove(dh.PacketNumber);
                        // Keys are copied to an array so the loop can remove map entries while it
                        // runs.
                        Integer[] set = new Integer[receivedPackets.keySet().size()];
                        set = receivedPackets.keySet().toArray(set);
                        boolean keyframe = false;
                        for (int key: set) {
                            // Example: with lastFullPacket 10, partial packets 8 and below are
                            // discarded, while 9 is kept because it may still complete. Each
                            // discarded packet counts as a lost frame.
                            if (key < lastFullPacket - 1) {
                                keyframe = true;
                                Diagnostics.counterFramesLost++;
                                receivedPackets.remove(key);
                            }
                        }
                        if (keyframe){
                            // At most one key frame request is sent per completed packet, however
                            // many frames were discarded.
                            Send(new Packet(PacketType.KeyFrameRequest, new byte[1]));
                            Vridge.VridgeControl.ReportConnectionIssues(true);
                        }


                    }

                }
            }catch (Exception e){
                // Any other failure, such as an interrupted sleep, ends the reader and is reported
                // as a data connection crash.
                e.printStackTrace();
                Vridge.VridgeControl.OnDataConnectionCrash();
            }

        }
    }



    /**
     * Collects the parts of one packet, tracked by their 1-based part numbers.
     */
    class RCReceivedPacket {
        public int TotalFragmentsNumber;
        public List<Integer> ReceivedFragments;
        public byte[] Data;

        public RCReceivedPacket(RCDatagramHeader firstFragment){
            TotalFragmentsNumber = firstFragment.PacketTotalParts;
            ReceivedFragments = new LinkedList<>();
            Data = new byte[firstFragment.TotalDataSize];
            FrameTimings.stamp(null, Data, FrameTimings.FIRST_DATAGRAM);
        }

        public void AddDatagram(RCDatagramHeader header, byte[] data){
            if (!ReceivedFragments.contains(header.PacketPartNumber)) {
                // Example: part 3 lands at offset 2 * 1448 = 2896. A repeated part number is
                // ignored, so duplicates are not copied or counted twice.
                System.arraycopy(data, 0, Data, (header.PacketPartNumber - 1) * ContentSize, data.length);
                ReceivedFragments.add(header.PacketPartNumber);
            }
        }

        /**
         * Complete when the count matches the total and every number from 1 to the total has
         * arrived.
         */
        public boolean IsComplete(){
            if (TotalFragmentsNumber != ReceivedFragments.size())
                return false;
            for(int i=0;i<TotalFragmentsNumber;i++)
                if (!ReceivedFragments.contains(i+1))
                    return false;
            return true;
        }
    }

    class RCDatagramPacket {

        public RCDatagramHeader Header;
        public byte[] PacketData;

    }
}
