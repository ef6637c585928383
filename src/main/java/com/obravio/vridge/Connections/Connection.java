/*
 * Base class for one transport link to the data server, whose connect, send and disconnect steps
 * are left to subclasses. Subclasses set IsConnected, and packet receipt updates LastPacketTime
 * (ConnectionManager does it for frame packets). StartMonitoring runs a watchdog thread that reads
 * both fields until IsConnected goes false, pinging the peer and reporting a drop while the link
 * is quiet.
 */
package com.obravio.vridge.Connections;

import android.os.SystemClock;

import com.obravio.vridge.Vridge;
import com.obravio.vridge.utils.Logger;

import java.io.InputStream;
import java.net.InetAddress;

public abstract class Connection {
    public boolean IsConnected;

    public InputStream inputStream;

    /**
     * The monitor polls every half of this value, so every 1250 ms with 2500.
     */
    private int timeoutTime = 2500; //in milliseconds, after this time without packets a ping is sent

    private int maxRetries = 3;
    /**
     * Counts the pings still allowed before the monitor disconnects, and is refilled to maxRetries
     * whenever a packet arrived within the timeout.
     */
    private int retryCounter;

    /**
     * Wall-clock milliseconds of the last packet received, compared with System.currentTimeMillis
     * in the monitor.
     */
    public long LastPacketTime;

    /// <summary>
    /// Checks, if the last packet was received recently and disconnects, if not
    /// </summary>
    protected void StartMonitoring() {
        StatusMonitor monitor = new StatusMonitor();

        monitor.start();
    }

    public abstract void Send(Packet p);

    public abstract boolean ConnectBlocking(InetAddress serverAddress);

    public abstract void Disconnect();

    public abstract boolean TryToConnect(InetAddress serverAddress);

    class StatusMonitor extends Thread {

        @Override
        public void run() {
            Logger.d("Connection", "Starting watcher...");
            retryCounter = maxRetries;
            // Refreshed here so that a stale value from an earlier session does not cause an
            // immediate ping. Example with no traffic afterwards: checks at 3750, 5000 and 6250 ms
            // send pings and leave 2, 1 and 0 retries, and the check at 7500 ms disconnects.
            LastPacketTime = System.currentTimeMillis();

            while (IsConnected) {
                long currentTime = System.currentTimeMillis();

                if (currentTime > LastPacketTime + timeoutTime) {
                    if (retryCounter == 0) {
                        Disconnect();
                        IsConnected = false;
                    } else {
                        Send(new Packet(PacketType.Ping, new byte[1]));
                        retryCounter--;

                        Vridge.VridgeControl.ReportConnectionDrop();
                    }
                } else {
                    retryCounter = maxRetries;
                }

                SystemClock.sleep(timeoutTime / 2);
            }
        }
    }
}
