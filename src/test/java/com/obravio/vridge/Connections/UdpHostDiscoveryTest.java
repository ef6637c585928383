/*
 * Tests host discovery under Robolectric by setting the Wi-Fi DHCP lease through the WifiManager
 * shadow. The first case checks the broadcast address derived from the lease. The second case
 * removes the lease. It runs AsyncTask work inline and checks that no host is reported. It then
 * checks that the discovery port can be bound again.
 */
package com.obravio.vridge.Connections;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UdpHostDiscoveryTest {

    /** The debug screen broadcasts to the Wi-Fi network's broadcast address, from its DHCP lease. */
    @Test
    public void broadcastsToTheWifiNetworksBroadcastAddress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the low byte, so the 192 sits at the bottom and 23 at
        // the top.
        dhcp.ipAddress = 23 << 24 | 1 << 16 | 168 << 8 | 192;
        // In the same byte order, this mask covers the first three octets. Setting the remaining
        // octet to all ones gives the broadcast address expected below.
        dhcp.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        assertEquals(InetAddress.getByName("192.168.1.255"), new UdpHostDiscovery().getBroadcastAddress(context));
    }

    /** Without a DHCP lease there is nowhere to broadcast: nothing is reported and the port is free again. */
    @Test
    public void withoutALeaseNothingIsFoundAndThePortIsFreed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(null);
        // AsyncTask work runs on the calling thread, so Detect has done its background part by the
        // time it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<Object> found = new ArrayList<>();
        UdpHostDiscovery discovery = new UdpHostDiscovery();
        discovery.AddListener(found::add);

        discovery.Detect(context);
        // Runs anything posted back to the main thread, so any listener call would have reached
        // the list before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(found.isEmpty());
        // The port is let go once the listening thread wakes from its receive.
        DatagramSocket again = null;
        // A BindException means the discovery socket is still open. Trying 40 times, 50 ms apart,
        // allows about 2 seconds for it to close.
        for (int i = 0; again == null && i < 40; i++) {
            try {
                again = new DatagramSocket(discovery.SERVERPORT);
            } catch (BindException busy) {
                Thread.sleep(50);
            }
        }
        assertNotNull(again);
        again.close();
    }
}
