/*
 * Downloads a list of WiFi networks from a server with a bearer token and adds each one not
 * already saved to the device, but only when the app is device owner. syncAsync runs sync on a new
 * thread and logs any throwable, so errors do not reach the caller. sync stops quietly at each
 * failed check: empty token, not device owner, non-200 reply, success false, or an empty "redes"
 * array.
 */
package com.ixronex.tracking;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sincroniza redes WiFi desde el servidor
 * y las agrega a la WiFi del dispositivo (solo como Device Owner).
 */
public class WifiProvisioner {
    private static final String TAG = "WifiProvisioner";
    private static final String WIFI_URL = "https://gps.tracking.example/api/wifi.php";

    /** Ejecuta la sincronización en un hilo de fondo. */
    public static void syncAsync(final Context context, final String token) {
        new Thread(() -> {
            // Catching Throwable keeps a failed sync from ending the thread with an uncaught
            // error.
            try { sync(context, token); } catch (Throwable t) { Log.e(TAG, "sync: " + t); }
        }).start();
    }

    private static void sync(final Context context, final String token) throws Exception {
        
        if (token == null || token.isEmpty()) return;
        if (!DeviceOwnerHelper.isDeviceOwner(context)) return;
        // The endpoint is read from the stored "wifi_url" config, passing WIFI_URL as the default.
        HttpURLConnection conn = (HttpURLConnection) new URL(LocationDatabase.getInstance(context).getConfig("wifi_url", WIFI_URL)).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // Only an HTTP 200 reply is parsed; other codes close the connection and return without
        // changes.
        if (conn.getResponseCode() != 200) { conn.disconnect(); return; }
        StringBuilder sb = new StringBuilder(); String line;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            while ((line = r.readLine()) != null) sb.append(line);
        } finally { conn.disconnect(); }
        JSONObject json = new JSONObject(sb.toString());
        if (!json.optBoolean("success", false)) return;
        JSONObject data = json.optJSONObject("data");
        JSONArray redes = data != null ? data.optJSONArray("redes") : null;
        if (redes == null || redes.length() == 0) return;
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return;
        if (!wm.isWifiEnabled()) { try { wm.setWifiEnabled(true); } catch (Throwable t) {} }
        // SSIDs ya configurados, sin comillas
        Set<String> existing = new HashSet<>();
        // Saved SSIDs are stored in quotes, so they are stripped here to match the bare names from
        // the server.
        try {
            List<WifiConfiguration> list = wm.getConfiguredNetworks();
            if (list != null) for (WifiConfiguration c : list)
                if (c.SSID != null) existing.add(c.SSID.replace("\"", ""));
        } catch (Throwable t) {}
        for (int i = 0; i < redes.length(); i++) {
            JSONObject red = redes.getJSONObject(i);
            String ssid = red.optString("ssid", "");
            String pass = red.optString("pass", "");
            // Entries with an empty ssid or an already saved SSID are skipped.
            if (ssid.isEmpty() || existing.contains(ssid)) continue;
            WifiConfiguration conf = new WifiConfiguration();
            // WifiConfiguration takes plain-text SSIDs and keys wrapped in double quotes.
            conf.SSID = "\"" + ssid + "\"";
            // An empty password makes an open network; otherwise the password is set as a
            // pre-shared key.
            if (pass.isEmpty()) conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            else conf.preSharedKey = "\"" + pass + "\"";
            // addNetwork returns -1 when the network cannot be added.
            int id = wm.addNetwork(conf);
            if (id != -1) {
                // Passing false keeps other networks enabled; each call is caught so the loop goes
                // on to the next network.
                try { wm.enableNetwork(id, false); } catch (Throwable t) {}
                try { wm.saveConfiguration(); } catch (Throwable t) {}
                Log.d(TAG, "WiFi agregada: " + ssid);
            } else Log.w(TAG, "No se pudo agregar WiFi: " + ssid);
        }
    }
}
