package com.obravio.vridge.Connections;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UdpHostDiscoveryTest {

    /** The debug screen broadcasts to the Wi-Fi network's broadcast address, from its DHCP lease. */
    @Test
    public void broadcastsToTheWifiNetworksBroadcastAddress() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 23 << 24 | 1 << 16 | 168 << 8 | 192;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        assertEquals(InetAddress.getByName("192.168.1.255"), new UdpHostDiscovery().getBroadcastAddress(context));
    }
}
