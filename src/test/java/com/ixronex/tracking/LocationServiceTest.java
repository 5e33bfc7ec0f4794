package com.ixronex.tracking;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import trackingserver.TrackingServer;

/** The service's jobs, with tracking started as the plug-in starts it, and the filter's rules. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * The harness every test drives; the assertions read its database and its running service
     * directly.
     */
    private HostExample host;
    /**
     * Its locations list holds every fix a delivery got through to, in order.
     */
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        host = new HostExample();
        // The second argument is what GET track.php returns and the third is the Wi-Fi list;
        // appliesServerSettingsAndCapturesAtTheNewInterval finds capture_interval 10 stored as
        // 10000.
        server = host.startServer("tok", "{\"capture_interval\":10,\"max_accuracy\":30}", "[]");
        shadowOf(host.app).grantPermissions(ACCESS_FINE_LOCATION);
        // The authToken equals the server's token, so deliveries are accepted until a test changes
        // the stored auth_token.
        host.call("startTracking", "{\"tecnicoId\":\"T-7\",\"authToken\":\"tok\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void captureSavesGoodFixesAndRecordsWhyOthersDrop() {
        host.fix(19.4326, -99.1332, 8, "gps");
        // Ten seconds is the capture interval the server set.
        host.waitSeconds(10);
        // 300 m is beyond the 240 m bound for a coherent accuracy, so the fix is dropped as
        // incoherent rather than as merely imprecise.
        host.fix(19.4326, -99.1332, 300, "gps");
        assertEquals(1, host.db.getPendingCount());
        assertEquals("Precisión incoherente: 300 m > 240 m", LocationService.getLastDropReason());
        // The drop is also logged: the first pending log row carries the same text as the reason.
        assertEquals(LocationService.getLastDropReason(), host.db.getPendingLogs(10).get(0).detail);
    }

    @Test
    public void deliversPendingFixesAndLogsWithTheToken() {
        host.fix(19.4326, -99.1332, 8, "gps");
        host.waitSeconds(10);
        // 50 m exceeds max_accuracy 30, so this fix is not saved and only the first one is left to
        // send.
        host.fix(19.4326, -99.1332, 50, "gps");
        host.waitSeconds(60);
        assertEquals(1, server.locations.size());
        assertEquals(0, host.db.getPendingCount());
        assertEquals(1, host.db.getSentCount());
        // The log row for the 50 m drop went out in the same delivery, so no log row stays
        // pending.
        assertTrue(host.db.getPendingLogs(10).isEmpty());
    }

    @Test
    public void failedDeliveryKeepsRowsPendingAndLogsWhy() {
        // The stored token no longer matches the server's, and TrackingServer answers 401 to any
        // request with the wrong bearer token.
        host.db.setConfig("auth_token", "otro");
        host.fix(19.4326, -99.1332, 8, "gps");
        host.waitSeconds(60);
        assertEquals(1, host.db.getPendingCount());
        assertEquals("Error de envío: HTTP 401", host.db.getPendingLogs(10).get(0).detail);
    }

    @Test
    public void onWifiASavedFixIsSentAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Makes the active network report Wi-Fi transport.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        host.fix(19.4326, -99.1332, 8, "gps");
        // No wait: on Wi-Fi the saved fix reaches the server during host.fix itself.
        assertEquals(1, server.locations.size());
    }

    @Test
    public void appliesServerSettingsAndCapturesAtTheNewInterval() {
        // The server's capture_interval of 10 is stored as 10000.
        assertEquals("10000", host.db.getConfig("capture_interval"));
        assertEquals("30", host.db.getConfig("max_accuracy"));
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS request registered with the LocationManager uses the new 10000 interval.
        assertEquals(10000, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    // ==================== Filter rules (max_accuracy 30 from the server, other defaults) ====================

    /** A fix metersNorth of a base point, seconds after a base instant, given to the service. */
    private Location feed(double metersNorth, double seconds, float accuracy) {
        Location location = new Location("gps");
        // Dividing by 110 700 turns metres north into degrees of latitude, so 100 m becomes about
        // 0.000903 degrees.
        location.setLatitude(19.4 + metersNorth / 110_700.0);
        location.setLongitude(-99.1);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // The wall-clock time is about the same for every fix, so the gaps between fixes come only
        // from these elapsed nanos; for example feed(100, 2, 5) is 2 s after the base fix.
        location.setElapsedRealtimeNanos(1_000_000_000_000L + (long) (seconds * 1e9));
        // Goes straight to the listener, skipping host.fix and its waits.
        host.service.get().onLocationChanged(location);
        return location;
    }

    private static void assertDropped(String reasonStart) {
        String reason = LocationService.getLastDropReason();
        // Compares only the reason's prefix; a reason shorter than reasonStart fails, and a null
        // reason throws NullPointerException.
        assertEquals(reasonStart, reason.substring(0, Math.min(reason.length(), reasonStart.length())));
    }

    @Test
    public void incoherentAccuracyIsNoFix() {
        Location fix = feed(0, 0, 10);
        feed(0, 10, 250);
        assertEquals(250, LocationService.getLastAccuracySeen(), 0);
        // The 250 m reading updates the last accuracy seen but not the last location, which stays
        // the 10 m fix.
        assertSame(fix, LocationService.getLastLocation());
        assertDropped("Precisión incoherente");
    }

    @Test
    public void lowAccuracyIsAFixButNotSaved() {
        Location fix = feed(0, 0, 40);
        assertSame(fix, LocationService.getLastLocation());
        // 40 m lies within the coherent bound but above max_accuracy 30, so it becomes the last
        // location and is never written to the database.
        assertEquals("Precisión insuficiente: 40 m > 30 m", LocationService.getLastDropReason());
        assertEquals(0, host.db.getPendingCount());
    }

    @Test
    public void jumpsAgainstThePreviousFixAreDropped() {
        feed(0, 0, 5);
        feed(100, 2, 5);
        // 100 m in 2 s is 50 m/s, which is 180 km/h.
        assertDropped("Velocidad imposible: 180 km/h");
        feed(1000, 102, 5);
        // The 900 m is measured from the dropped 100 m fix, not the saved one at 0; over 100 s it
        // is 32.4 km/h, so the jump limit fires rather than the speed one.
        assertDropped("Salto de 900 m > 800 m");
        host.db.setConfig("max_speed", 1000);
        // With max_speed raised, 400 m in 5 s (288 km/h) is caught by the short-time jump rule.
        feed(1400, 107, 5);
        assertDropped("Salto de 400 m en 5.0 s");
        feed(1800, 117, 5);
        // Only the fix at 0 and this one, 400 m in 10 s, were saved.
        assertEquals(2, host.db.getPendingCount());
    }

    @Test
    public void stationaryHoldsUntilMinDistanceStationary() {
        feed(0, 0, 5);
        feed(1, 10, 5);
        // 1 m from the saved fix counts as no movement.
        assertDropped("Sin movimiento");
        feed(10, 20, 5);
        // 10 m is still held as stopped.
        assertDropped("Detenido");
        feed(20, 30, 5);
        feed(25, 40, 5);
        // The fixes at 0, 20 and 25 m are saved, so the 5 m step after the stop ended is kept.
        assertEquals(3, host.db.getPendingCount());
    }
}
