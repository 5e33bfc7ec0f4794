/*
 * Robolectric tests for WifiProvisioner.syncAsync against a server that lists Oficina with a
 * password, Taller open and Casa with a new password, while the device already has Casa configured
 * with an old key. As device owner the sync adds only the networks not yet configured and leaves
 * Casa's key alone; without device owner it adds nothing. Each test calls host.settle after
 * syncAsync and before reading the configured networks.
 */
package com.ixronex.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import trackingserver.TrackingServer;

/** Wi-Fi provisioning against the stand-in server's wifi.php. */
@RunWith(RobolectricTestRunner.class)
public class WifiProvisionerTest {
    private HostExample host;
    private TrackingServer server;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        host = new HostExample();
        server = host.startServer("tok", "{}", "[{\"ssid\":\"Oficina\",\"pass\":\"clave\"},"
                + "{\"ssid\":\"Taller\",\"pass\":\"\"},{\"ssid\":\"Casa\",\"pass\":\"nueva\"}]");
        wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration casa = new WifiConfiguration();
        // SSID and key carry literal quotes, as WifiConfiguration expects for plain-text names and
        // passphrases.
        casa.SSID = "\"Casa\"";
        casa.preSharedKey = "\"vieja\"";
        wifi.addNetwork(casa);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deviceOwnerAddsTheNetworksNotConfiguredYet() {
        host.owner();
        WifiProvisioner.syncAsync(host.app, "tok");
        host.settle();
        Map<String, WifiConfiguration> bySsid = new HashMap<>();
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        for (WifiConfiguration c : networks) bySsid.put(c.SSID, c);
        // Casa from setUp plus the two added networks.
        assertEquals(3, networks.size());
        assertEquals("\"clave\"", bySsid.get("\"Oficina\"").preSharedKey);
        // An empty pass yields an open network, key management NONE.
        assertTrue(bySsid.get("\"Taller\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The server's nueva never replaces the key that was already there.
        assertEquals("\"vieja\"", bySsid.get("\"Casa\"").preSharedKey);
    }

    @Test
    public void withoutDeviceOwnerNothingIsAdded() {
        WifiProvisioner.syncAsync(host.app, "tok");
        host.settle();
        // Only the Casa network added in setUp.
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }
}
