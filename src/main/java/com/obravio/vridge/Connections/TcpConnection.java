/*
 * TCP implementation of Connection that opens a socket to SERVERPORT on an AsyncTask.
 * ConnectBlocking waits for that task and returns IsConnected, while TryToConnect returns at once.
 * The task sets IsConnected only after both streams are assigned. Send writes the same header
 * layout as Packet.GetBytes and clears IsConnected when a write fails, which stops later sends and
 * ends the monitor loop.
 */
package com.obravio.vridge.Connections;

import android.os.AsyncTask;

import com.obravio.vridge.utils.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TcpConnection extends Connection{

    public static final int SERVERPORT = 32511;
    protected OutputStream outputStream;
    Socket socket;
    InetAddress serverAddress;

    @Override
    public boolean TryToConnect(InetAddress serverIp) {
        this.serverAddress=serverIp;

        // Returns true whatever the outcome. Success shows up later in IsConnected.
        ConnectTask task=new ConnectTask();
        task.execute();


        return true;
    }

    @Override
    public boolean ConnectBlocking(InetAddress serverIp) {
        this.serverAddress=serverIp;

        ConnectTask task=new ConnectTask();
        try {
            // get() blocks the caller until doInBackground finishes. A failed connect returns
            // normally with IsConnected unchanged, so the return value comes from the flag.
            task.execute().get();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return IsConnected;
    }

    @Override
    public void Disconnect() {

    }

    @Override
    public void Send(Packet p) {
        // Packets sent while disconnected are dropped without error.
        if(!IsConnected){
            return;
        }

        try {
            byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(p.ContentSize).array();
            outputStream.write(bytes);

            bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(p.Type.getValue()).array();
            outputStream.write(bytes);
            // packets without content have no content array
            if (p.ContentSize != 0) {
                outputStream.write(p.Content);
            }

            // Together with TCP_NODELAY, this pushes small packets such as pings out at once.
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            IsConnected = false;
        }
    }

    class ConnectTask extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                socket = new Socket(serverAddress,SERVERPORT);
                // Disables Nagle's algorithm so small writes are not delayed for batching.
                socket.setTcpNoDelay(true);
                Logger.d("TCPCon","No delay? "+socket.getTcpNoDelay());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // Set last, so a connected state always has outputStream and inputStream in place.
            IsConnected=true;
            return null;
        }
    }
}
