package com.ixronex.tracking;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import trackingserver.TrackingServer;

/**
 * The host example, under Robolectric. It plays Capacitor's part (LocationPlugin with an Activity,
 * calls with JSON options, what each call settles with) and Android's part (the services the
 * plug-in starts and stops, GPS fixes, device time, the permission dialog), and the tests use it
 * as their host. Steps come from the file named by -Dsteps, one a line:
 * call METHOD {json} | fix LAT LON ACCURACY [PROVIDER] | wait SECONDS | grant | deny | server URL
 * | owner | networks.   Run: mvn -q test -Dtest=HostExample -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    final Application app = RuntimeEnvironment.getApplication();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final LocationPlugin plugin = new LocationPlugin();
    final LocationDatabase db;
    /** What settled or happened since it was last cleared, one line each. */
    final List<String> events = new ArrayList<>();
    final List<Intent> startedActivities = new ArrayList<>();
    ServiceController<LocationService> service;
    private int startId;
    private final List<PluginCall> unsettled = new ArrayList<>();
    private final Set<Thread> ignoredThreads = new HashSet<>(Thread.getAllStackTraces().keySet());

    public HostExample() throws Exception {
        // Robolectric gives each test a new app but keeps static fields: the database singleton
        // must not outlive its app.
        Field instance = LocationDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        db = LocationDatabase.getInstance(app);
        plugin.setActivity(activity);
    }

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "call": call(words[1], words.length > 2 ? words[2] : "{}"); break;
                case "fix":
                    String[] f = line.trim().split("\\s+");
                    fix(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Float.parseFloat(f[3]),
                            f.length > 4 ? f[4] : LocationManager.GPS_PROVIDER);
                    break;
                case "wait": waitSeconds(Integer.parseInt(words[1])); break;
                case "grant": answerPermissions(true); break;
                case "deny": answerPermissions(false); break;
                case "server": server(words[1]); break;
                case "owner": owner(); break;
                case "networks": events.add("redes: " + networks()); break;
                default: throw new IllegalArgumentException("Paso desconocido: " + line);
            }
            for (PluginCall call : unsettled) events.add(call.getMethodName() + " -> pendiente");
            events.forEach(System.out::println);
            events.clear();
        }
    }

    /** Sends one plug-in call, as JavaScript would. */
    PluginCall call(String method, String json) throws Exception {
        PluginCall call = new PluginCall(method, new JSObject(json));
        Method m = LocationPlugin.class.getMethod(method, PluginCall.class);
        if (m.getAnnotation(PluginMethod.class) == null) throw new IllegalArgumentException(method);
        unsettled.add(call);
        m.invoke(plugin, call);
        settle();
        return call;
    }

    /** A fix from the given provider, stamped with the device's clocks. */
    void fix(double latitude, double longitude, float accuracy, String provider) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    /** Lets device time pass, second by second, with the timers and network work it brings. */
    void waitSeconds(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    /**
     * The user's answer to the pending permission dialog. As on Android 11 and later, a request
     * for background location together with a foreground location not yet granted is ignored.
     */
    void answerPermissions(boolean grant) throws Exception {
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        List<String> asked = Arrays.asList(permissions);
        boolean ignored = asked.contains(ACCESS_BACKGROUND_LOCATION) && asked.contains(ACCESS_FINE_LOCATION)
                && app.checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        if (grant && !ignored) shadowOf(app).grantPermissions(permissions);
        else if (!grant) shadowOf(app).denyPermissions(permissions);
        plugin.permissionsAnswered();
        settle();
    }

    /** Points server_url, config_url and the Wi-Fi URL at a server such as the stand-in. */
    void server(String url) {
        db.setConfig("server_url", url + "/api/track.php");
        db.setConfig("config_url", url + "/api/track.php");
        db.setConfig("wifi_url", url + "/api/wifi.php");
    }

    /** Starts the stand-in server on a free port with these files and points the app at it. */
    TrackingServer startServer(String token, String settings, String redes) throws IOException {
        Path dir = Files.createTempDirectory("servidor");
        TrackingServer server = new TrackingServer(0, token, Files.writeString(dir.resolve("settings.json"), settings),
                Files.writeString(dir.resolve("wifi.json"), redes));
        server(server.getUrl());
        return server;
    }

    void owner() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(app, HostExample.class));
    }

    List<String> networks() {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration c : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            ssids.add(c.SSID);
        }
        return ssids;
    }

    /** Runs what Android would until all is quiet, and notes the calls that settled. */
    void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = joinNetworkThreads();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) service = Robolectric.buildService(LocationService.class, intent).create();
                service.withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            while (shadowOf(app).getNextStoppedService() != null) {
                if (service != null) service.destroy();
                service = null;
                busy = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                startedActivities.add(intent);
                events.add("Android abre " + intent);
            }
        }
        for (PluginCall call : new ArrayList<>(unsettled)) {
            if (call.getResult() != null) events.add(call.getMethodName() + " -> resolve " + call.getResult());
            else if (call.getRejectMessage() != null) events.add(call.getMethodName() + " -> reject " + call.getRejectMessage());
            else continue;
            unsettled.remove(call);
        }
    }

    private boolean joinNetworkThreads() {
        boolean joined = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (ignoredThreads.contains(t) || !t.getName().startsWith("Thread-")) continue;
            try {
                t.join(30000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            joined |= !t.isAlive();
            ignoredThreads.add(t);
        }
        return joined;
    }
}
