/*
 * Finds a server on the local Wi-Fi by broadcasting a fixed UTF-8 message every 300 ms from a
 * socket bound to port 32512. A second thread listens on the same socket for a fixed reply and
 * records the sender's address in SERVER_IP. Detect runs this on an AsyncTask. When it finishes,
 * onPostExecute on the main thread hands this instance to each registered listener, provided an
 * address was found.
 */
package com.obravio.vridge.Connections;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.obravio.vridge.utils.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

public class UdpHostDiscovery {

    Context context;

    int SERVERPORT = 32512;
    InetAddress SERVER_IP;

    UdpHostDiscovery discovery;

    /**
     * Keeps a reference to itself so the task can pass the outer instance to the listeners.
     */
    public void Detect(Context ctx){
        context = ctx;
        discovery = this;
        DetectTask dt = new DetectTask();
        dt.execute();
    }

    class DetectTask extends AsyncTask<Void, String,Void>{

        /**
         * Volatile because the listener thread sets it while the sending loop reads it.
         */
        volatile boolean hostFound = false;
        DatagramSocket socket = null;

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The socket is bound to the same port the broadcasts go to, so replies sent to
                // that port arrive here.
                socket = new DatagramSocket(SERVERPORT);
                socket.setBroadcast(true);
                byte[] message = "83vridge".getBytes("UTF-8");
                DatagramPacket packet = new DatagramPacket(
                        message,
                        message.length,
                        getBroadcastAddress(context),
                        SERVERPORT
                );

                hostFound = false;

                Thread reportThread = new Thread() {
                    @Override
                    public void run() {
                        while (!hostFound && !socket.isClosed()) {
                            byte[] rec = new byte[1024];
                            DatagramPacket rp = new DatagramPacket(rec, rec.length);
                            try {
                                socket.receive(rp);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            String str = "";
                            try {
                                str = new String(rp.getData(), 0, rp.getLength(), "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // Only this exact reply counts; any other datagram is ignored,
                            // including this device's own broadcast if received.
                            if (str.equals("94riftcaT")) {
                                SERVER_IP = rp.getAddress();
                                hostFound = true;
                                Logger.d("UDP Discovery", SERVER_IP.getHostAddress());
                            }
                        }
                    }
                };
                reportThread.start();

                // Keeps broadcasting until the listener sets hostFound; only an exception ends the
                // loop otherwise.
                while (!hostFound) {
                    socket.send(packet);
                    //sleep
                    SystemClock.sleep(300);
                }
                socket.close();
            } catch(Exception e){
                e.printStackTrace();
                if (socket != null)
                    socket.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A failed search found no server, so there is nothing to report.
            if (SERVER_IP == null)
                return;
            for (ConnectionListener l:Listeners){
                l.OnDebugDiscovery(discovery);
            }
        }

    }

    InetAddress getBroadcastAddress(Context context) throws IOException {
        WifiManager wifi = (WifiManager) context.getSystemService(android.content.Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        if (dhcp == null)
            return null;

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // Takes the lowest byte as the first octet, matching the byte order of the DhcpInfo
        // integers.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * Listeners added after the search finishes are not notified of it.
     */
    public void AddListener(ConnectionListener listener){
        Listeners.add(listener);
    }

    List<ConnectionListener> Listeners = new LinkedList<>();

}
