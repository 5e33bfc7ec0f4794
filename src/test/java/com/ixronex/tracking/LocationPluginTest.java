package com.ixronex.tracking;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import trackingserver.TrackingServer;

/** Each LocationPlugin job, called as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class LocationPluginTest {
    private static final String START = "{\"tecnicoId\":\"T-7\",\"authToken\":\"tok\"}";
    private HostExample host;
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        host = new HostExample();
        server = host.startServer("tok", "{\"capture_interval\":20}", "[]");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void grantLocation() {
        shadowOf(host.app).grantPermissions(ACCESS_FINE_LOCATION);
    }

    @Test
    public void startTrackingRejectsMissingTecnicoId() throws Exception {
        grantLocation();
        assertEquals("Se requiere tecnicoId", host.call("startTracking", "{\"authToken\":\"tok\"}").getRejectMessage());
        assertNull(host.service);
    }

    @Test
    public void startTrackingWithPermissionStoresSettingsAndStartsService() throws Exception {
        grantLocation();
        PluginCall call = host.call("startTracking", START);
        assertTrue(call.getResult().getBoolean("success"));
        assertEquals("T-7", host.db.getConfig("tecnico_id"));
        assertEquals("tok", host.db.getConfig("auth_token"));
        assertNotNull(host.service);
        assertTrue(LocationService.isTrackingActive());
    }

    @Test
    public void startTrackingAsksForPermissionsAndStartsOnGrant() throws Exception {
        PluginCall call = host.call("startTracking", START);
        assertNull(call.getResult());
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        host.answerPermissions(true);
        assertTrue(call.getResult().getBoolean("granted"));
        assertEquals("T-7", host.db.getConfig("tecnico_id"));
        assertNotNull(host.service);
    }

    @Test
    public void startTrackingReportsDenial() throws Exception {
        PluginCall call = host.call("startTracking", START);
        host.answerPermissions(false);
        assertFalse(call.getResult().getBoolean("granted"));
        assertEquals("Permisos de ubicación denegados", call.getResult().getString("message"));
        assertNull(host.service);
    }

    @Test
    public void requestPermissionsReportsGrantWithoutStartingService() throws Exception {
        PluginCall call = host.call("requestPermissions", "{}");
        host.answerPermissions(true);
        assertTrue(call.getResult().getBoolean("granted"));
        assertNull(host.service);
        // Once foreground location is granted, a second request gets background location.
        host.call("requestPermissions", "{}");
        host.answerPermissions(true);
        assertTrue(host.call("getStatus", "{}").getResult().getBoolean("hasBackgroundPermission"));
    }

    @Test
    public void stopTrackingStopsService() throws Exception {
        grantLocation();
        host.call("startTracking", START);
        assertTrue(host.call("stopTracking", "{}").getResult().getBoolean("success"));
        assertNull(host.service);
        assertFalse(host.call("getStatus", "{}").getResult().getBoolean("isTracking"));
    }

    @Test
    public void getStatusReportsServiceAndDatabase() throws Exception {
        grantLocation();
        host.call("startTracking", START);
        host.fix(19.4326, -99.1332, 5, "gps");
        host.waitSeconds(20);
        host.fix(19.4330, -99.1332, 60, "network");
        JSObject status = host.call("getStatus", "{}").getResult();
        assertEquals("T-7", status.getString("tecnicoId"));
        assertTrue(status.getBoolean("isTracking"));
        assertEquals(1, status.getInt("pendingLocations"));
        assertEquals(1, status.getLong("totalCaptured"));
        assertEquals(20000, status.getLong("captureInterval"));
        assertTrue(status.getBoolean("hasLocationPermission"));
        assertEquals("network", status.getString("fixSource"));
        assertEquals(60, status.getDouble("lastAccuracy"), 0);
        assertEquals("Precisión insuficiente: 60 m > 25 m", status.getString("lastDropReason"));
        assertEquals(19.4330, status.getJSONObject("lastLocation").getDouble("latitude"), 1e-9);
        assertTrue(status.getLong("fixAge") >= 0);
    }

    @Test
    public void configureStoresOptionsAndServiceWorksByThem() throws Exception {
        host.call("configure", "{\"captureInterval\":30,\"sendInterval\":90,\"wifiImmediateSend\":false,"
                + "\"maxAccuracy\":40,\"minDistance\":2.5,\"maxJumpDistance\":500}");
        assertEquals("30000", host.db.getConfig("capture_interval"));
        assertEquals("90000", host.db.getConfig("send_interval"));
        assertEquals("0", host.db.getConfig("wifi_immediate_send"));
        assertEquals("2.5", host.db.getConfig("min_distance"));
        assertEquals("500.0", host.db.getConfig("max_jump_distance"));
        assertEquals("40", host.db.getConfig("max_accuracy"));
        grantLocation();
        host.call("startTracking", START);
        host.fix(19.4326, -99.1332, 35, "gps");
        assertEquals(1, host.db.getPendingCount());
    }

    @Test
    public void getFcmTokenResolvesWithTheSameToken() throws Exception {
        JSObject first = host.call("getFCMToken", "{}").getResult();
        assertTrue(first.getBoolean("success"));
        assertFalse(first.getString("token").isEmpty());
        assertEquals(first.getString("token"), host.call("getFCMToken", "{}").getResult().getString("token"));
    }

    @Test
    public void syncNowDeliversPendingAndRefreshesSettings() throws Exception {
        host.db.setConfig("auth_token", "tok");
        host.db.saveLocation(19.4, -99.1, 5, 0, 0, 0, System.currentTimeMillis());
        assertTrue(host.call("syncNow", "{}").getResult().getBoolean("success"));
        assertEquals(1, server.locations.size());
        assertEquals(0, host.db.getPendingCount());
        assertEquals("20000", host.db.getConfig("capture_interval"));
    }

    @Test
    public void openSettingsOpensThisAppsPage() throws Exception {
        host.call("openSettings", "{}");
        Intent intent = host.startedActivities.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.ixronex.tracking", intent.getDataString());
    }

    @Test
    public void getAllPermissionsReportsEachState() throws Exception {
        shadowOf(host.app).grantPermissions(ACCESS_FINE_LOCATION, CAMERA);
        JSObject result = host.call("getAllPermissions", "{}").getResult();
        assertTrue(result.getBoolean("fineLocation"));
        assertTrue(result.getBoolean("camera"));
        assertFalse(result.getBoolean("coarseLocation"));
        assertFalse(result.getBoolean("storage"));
        assertFalse(result.getBoolean("batteryOptimization"));
    }

    @Test
    public void requestBatteryOptimizationExemptionOpensDialogForThisPackage() throws Exception {
        host.call("requestBatteryOptimizationExemption", "{}");
        Intent intent = host.startedActivities.get(0);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:com.ixronex.tracking", intent.getDataString());
    }

    @Test
    public void openWireGuardLaunchesItsPackage() throws Exception {
        assertTrue(host.call("openWireGuard", "{}").getResult().getBoolean("success"));
        assertEquals("com.wireguard.android", host.startedActivities.get(0).getPackage());
    }
}
