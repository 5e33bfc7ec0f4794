/*
 * Exposes native controls for a technician's background location tracking to a Capacitor web
 * layer, along with helpers for permissions, the messaging token and settings screens.
 * startTracking and permissionCallback share one path: both need fine location, then pass
 * tecnicoId and authToken to LocationService.configure and only after that call
 * LocationService.start. configure writes tuning values into LocationDatabase under string keys,
 * and getStatus reads them back with the same keys, alongside counters from the database and the
 * last fix held by LocationService. Most failures resolve the call with success false; the only
 * reject is in startTracking, when tecnicoId is empty.
 */
package com.ixronex.tracking;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The three aliases declared here are the only names the permission requests below can use;
 * requestAllPermissions asks for all three, background location included.
 */
@CapacitorPlugin(
    name = "LocationPlugin",
    permissions = {
        @Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION}),
        @Permission(alias = "coarseLocation", strings = {Manifest.permission.ACCESS_COARSE_LOCATION}),
        @Permission(alias = "backgroundLocation", strings = {Manifest.permission.ACCESS_BACKGROUND_LOCATION})
    }
)
public class LocationPlugin extends Plugin {
    
    private static final String TAG = "LocationPlugin";
    private static final int REQUEST_PERMISSIONS = 1001;
    
    // Needs a non-empty tecnicoId, but an empty authToken is passed on as is. The call resolves as
    // soon as LocationService.start returns, without waiting for any location.
    @PluginMethod
    public void startTracking(PluginCall call) {
        String tecnicoId = call.getString("tecnicoId", "");
        String authToken = call.getString("authToken", "");
        
        // A missing key and an explicit empty string both end up here, because the default is the
        // empty string.
        if (tecnicoId.isEmpty()) {
            call.reject("Se requiere tecnicoId");
            return;
        }
        
        Log.d(TAG, "Iniciando tracking para técnico: " + tecnicoId);
        
        if (!hasLocationPermission()) {
            // Asks for foreground location only: Android 11 and later ignore a request that adds
            // background location to it. The same call is handed to permissionCallback, which
            // reads tecnicoId and authToken from it again and starts tracking only if fine
            // location was then granted.
            requestPermissionForAliases(new String[] {"location", "coarseLocation"}, call, "permissionCallback");
            // Returning here leaves the call open; permissionCallback is what resolves it once the
            // user answers the prompt.
            return;
        }
        
        // Same order as permissionCallback: the identifiers are configured first, then the service
        // is started.
        LocationService.configure(getContext(), tecnicoId, authToken);
        LocationService.start(getContext());
        
        JSObject result = new JSObject();
        result.put("success", true);
        result.put("message", "Tracking iniciado");
        call.resolve(result);
    }
    
    // Resolves success whether or not tracking was running.
    @PluginMethod
    public void stopTracking(PluginCall call) {
        Log.d(TAG, "Deteniendo tracking");
        LocationService.stop(getContext());
        
        JSObject result = new JSObject();
        result.put("success", true);
        result.put("message", "Tracking detenido");
        call.resolve(result);
    }
    
    // Builds a snapshot from three sources: stored config and counters in LocationDatabase, live
    // fields of LocationService, and permission checks made now. The interval defaults of 5000 and
    // 60000 are configure's 5 and 60 second defaults in milliseconds.
    @PluginMethod
    public void getStatus(PluginCall call) {
        LocationDatabase db = LocationDatabase.getInstance(getContext());
        
        JSObject result = new JSObject();
        result.put("tecnicoId", db.getConfig("tecnico_id", ""));
        result.put("isTracking", LocationService.isTrackingActive());
        result.put("pendingLocations", db.getPendingCount());
        result.put("totalCaptured", db.getStatCapturados());
        result.put("totalDelivered", db.getStatEntregados());
        result.put("ultimaCaptura", db.getUltimaCaptura());
        result.put("ultimaEntrega", db.getUltimaEntrega());
        result.put("sentCount", db.getSentCount());
        result.put("captureInterval", db.getConfigLong("capture_interval", 5000));
        result.put("sendInterval", db.getConfigLong("send_interval", 60000));
        result.put("hasLocationPermission", hasLocationPermission());
        result.put("hasBackgroundPermission", hasBackgroundLocationPermission());
        
        long lastFixTime = LocationService.getLastFixTime();
        // fixAge is the number of milliseconds since the last fix, or -1 when no fix time is
        // recorded (0 or less). For example, a fix at 1,000,000 read at 1,012,000 gives 12000.
        result.put("fixAge", lastFixTime > 0 ? System.currentTimeMillis() - lastFixTime : -1);
        result.put("fixSource", LocationService.getLastFixSource());
        // Exactitud de la última ubicación vista y motivo del último descarte
        result.put("lastAccuracy", LocationService.getLastAccuracySeen());
        result.put("lastDropReason", LocationService.getLastDropReason());
        
        // When the service holds no location, lastLocation is left out of the result rather than
        // set to null, so callers must test for the key.
        Location lastLocation = LocationService.getLastLocation();
        if (lastLocation != null) {
            JSObject locObj = new JSObject();
            locObj.put("latitude", lastLocation.getLatitude());
            locObj.put("longitude", lastLocation.getLongitude());
            locObj.put("accuracy", lastLocation.getAccuracy());
            locObj.put("speed", lastLocation.getSpeed());
            locObj.put("timestamp", lastLocation.getTime());
            result.put("lastLocation", locObj);
        }
        
        call.resolve(result);
    }
    
    // Writes only the options present in the call, leaves every other stored value untouched, and
    // does no range checking. Intervals arrive in seconds and are stored in milliseconds:
    // captureInterval 10 is saved as 10000 under capture_interval, the key and unit that getStatus
    // reads.
    @PluginMethod
    public void configure(PluginCall call) {
        LocationDatabase db = LocationDatabase.getInstance(getContext());
        
        if (call.hasOption("captureInterval")) {
            int interval = call.getInt("captureInterval", 5);
            db.setConfig("capture_interval", interval * 1000);
        }
        if (call.hasOption("sendInterval")) {
            int interval = call.getInt("sendInterval", 60);
            db.setConfig("send_interval", interval * 1000);
        }
        if (call.hasOption("wifiImmediateSend")) {
            boolean immediate = call.getBoolean("wifiImmediateSend", true);
            db.setConfig("wifi_immediate_send", immediate);
        }
        if (call.hasOption("maxAccuracy")) {
            db.setConfig("max_accuracy", call.getInt("maxAccuracy", 25));
        }
        if (call.hasOption("serverUrl")) {
            db.setConfig("server_url", call.getString("serverUrl", ""));
        }
        // The distance thresholds are stored as strings of the double, so 3.5 is saved as "3.5",
        // while options such as maxAccuracy are stored as ints. Readers must parse each key by the
        // type written here.
        if (call.hasOption("minDistance")) {
            double d = call.getDouble("minDistance", 3.0);
            db.setConfig("min_distance", String.valueOf(d));
        }
        if (call.hasOption("minDistanceStationary")) {
            double d = call.getDouble("minDistanceStationary", 15.0);
            db.setConfig("min_distance_stationary", String.valueOf(d));
        }
        // Umbrales de filtrado de ubicaciones
        if (call.hasOption("maxSpeed")) {
            db.setConfig("max_speed", call.getInt("maxSpeed", 160));
        }
        // Like the minimum distances, these two doubles are saved as strings. maxSpeed,
        // shortTimeThreshold and accuracyCoherenceMultiplier are saved as ints with no unit
        // conversion.
        if (call.hasOption("maxJumpDistance")) {
            db.setConfig("max_jump_distance", String.valueOf(call.getDouble("maxJumpDistance", 800.0)));
        }
        if (call.hasOption("maxDistanceShortTime")) {
            db.setConfig("max_distance_short_time", String.valueOf(call.getDouble("maxDistanceShortTime", 350.0)));
        }
        if (call.hasOption("shortTimeThreshold")) {
            db.setConfig("short_time_threshold", call.getInt("shortTimeThreshold", 8));
        }
        if (call.hasOption("accuracyCoherenceMultiplier")) {
            db.setConfig("accuracy_coherence_multiplier", call.getInt("accuracyCoherenceMultiplier", 8));
        }
        
        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }
    
    // Resolves later, in the task's completion listener, not before the method returns. Both
    // outcomes resolve rather than reject, so the caller must check success; error falls back to a
    // fixed message when the task carries no exception.
    @PluginMethod
    public void getFCMToken(PluginCall call) {
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener((Task<String> task) -> {
                JSObject result = new JSObject();
                if (task.isSuccessful() && task.getResult() != null) {
                    String token = task.getResult();
                    Log.d(TAG, "FCM Token: " + token);
                    result.put("success", true);
                    result.put("token", token);
                } else {
                    Log.e(TAG, "Error obteniendo FCM token", task.getException());
                    result.put("success", false);
                    result.put("error", task.getException() != null ? 
                        task.getException().getMessage() : "Error desconocido");
                }
                call.resolve(result);
            });
    }
    
    // Only calls LocationService.start, passing no technician id or token, unlike startTracking.
    // It resolves success without checking any permission.
    @PluginMethod
    public void syncNow(PluginCall call) {
        LocationService.start(getContext());
        
        JSObject result = new JSObject();
        result.put("success", true);
        result.put("message", "Sincronización iniciada");
        call.resolve(result);
    }
    
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Background location is asked for only once foreground location is granted, as Android
        // 11 and later ignore the two asked for together.
        if (!hasLocationPermission()) {
            requestPermissionForAliases(new String[] {"location", "coarseLocation"}, call, "permissionCallback");
            return;
        }
        // Reached only when fine location is already granted. It asks for all three aliases, so
        // background location is requested in this second step. A first call from a fresh install
        // therefore covers foreground only, and the web side must call again to get background.
        requestAllPermissions(call, "permissionCallback");
    }
    
    // FLAG_ACTIVITY_NEW_TASK is needed when the context used to start the activity is not an
    // Activity. Success only means the settings screen was launched; nothing reports what the user
    // changed there.
    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        
        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }
    
    // Reports grant state only and requests nothing. A permission that is not a separate runtime
    // permission on the running API level is reported as true, so true on older devices means
    // there is nothing to grant, not that the user granted it.
    @PluginMethod
    public void getAllPermissions(PluginCall call) {
        JSObject result = new JSObject();
        
        // Ubicación
        result.put("fineLocation", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        result.put("coarseLocation", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        
        // Background location became a separate permission in API 29 (Q); before that the
        // foreground grant covers it, hence true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result.put("backgroundLocation", ContextCompat.checkSelfPermission(getContext(), 
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        } else {
            result.put("backgroundLocation", true);
        }
        
        // Notificaciones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result.put("notifications", ContextCompat.checkSelfPermission(getContext(), 
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
        } else {
            result.put("notifications", true);
        }
        
        // Cámara / Micrófono
        result.put("camera", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        result.put("microphone", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        
        // Almacenamiento / Multimedia
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean mediaImages = ContextCompat.checkSelfPermission(getContext(), 
                    Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            boolean mediaVideo = ContextCompat.checkSelfPermission(getContext(), 
                    Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
            boolean mediaAudio = ContextCompat.checkSelfPermission(getContext(), 
                    Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
            result.put("storage", mediaImages && mediaVideo && mediaAudio);
            result.put("mediaImages", mediaImages);
            result.put("mediaVideos", mediaVideo);
            result.put("mediaAudio", mediaAudio);
        } else {
            boolean read = ContextCompat.checkSelfPermission(getContext(), 
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            result.put("storage", read);
            result.put("mediaImages", read);
            result.put("mediaVideos", read);
            result.put("mediaAudio", read);
        }
        
        // Teléfono
        result.put("phoneState", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        result.put("callPhone", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
        
        // Contactos / Calendario
        result.put("readContacts", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        result.put("writeContacts", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
        result.put("readCalendar", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED);
        result.put("writeCalendar", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED);
        
        // SMS
        result.put("sendSms", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED);
        result.put("readSms", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED);
        
        // Bluetooth
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            result.put("bluetoothScan", ContextCompat.checkSelfPermission(getContext(), 
                    Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
            result.put("bluetoothConnect", ContextCompat.checkSelfPermission(getContext(), 
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
        } else {
            result.put("bluetoothScan", true);
            result.put("bluetoothConnect", true);
        }
        
        // Batería
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A null PowerManager is reported as false, meaning not exempt from battery optimization.
        result.put("batteryOptimization", pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        
        // RED (sin dangerous)
        result.put("internet", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED);
        // These network permissions, like NFC and VIBRATE below, are normal permissions granted at
        // install when declared in the manifest. Their results therefore reflect the manifest
        // rather than a user choice.
        result.put("networkState", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED);
        result.put("wifiState", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED);
        
        // NFC
        result.put("nfc", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.NFC) == PackageManager.PERMISSION_GRANTED);
        
        // Vibración
        result.put("vibrate", ContextCompat.checkSelfPermission(getContext(), 
                Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED);
        
        call.resolve(result);
    }
    
    // Opens the system dialog that asks to exempt this package and resolves success as soon as the
    // activity starts. The user's answer has to be read later through batteryOptimization in
    // getAllPermissions.
    @PluginMethod
    public void requestBatteryOptimizationExemption(PluginCall call) {
        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        
        JSObject result = new JSObject();
        result.put("success", true);
        call.resolve(result);
    }
    
    // Shared callback for startTracking and requestPermissions. It tracks only when the call
    // carries a non-empty tecnicoId, which startTracking calls always do and requestPermissions
    // calls do only if the caller passed one; granted true is resolved in both cases.
    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        // Judges fine location only. A user who grants approximate location alone gets granted
        // false, and a denied second-step background request still gets granted true; getStatus
        // exposes that state as hasBackgroundPermission.
        if (hasLocationPermission()) {
            String tecnicoId = call.getString("tecnicoId", "");
            String authToken = call.getString("authToken", "");
            if (!tecnicoId.isEmpty()) {
                LocationService.configure(getContext(), tecnicoId, authToken);
                LocationService.start(getContext());
            }
            JSObject result = new JSObject();
            result.put("success", true);
            result.put("granted", true);
            call.resolve(result);
        } else {
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("granted", false);
            result.put("message", "Permisos de ubicación denegados");
            call.resolve(result);
        }
    }
    
    // Checks fine location only, so coarse location alone counts as no permission everywhere this
    // is used, including the gate in startTracking.
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getContext(),
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    
    private boolean hasBackgroundLocationPermission() {
        // Below API 29 there is no separate background permission, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return ContextCompat.checkSelfPermission(getContext(),
            Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    
    // Launches the app with the hard-coded package name. When the package manager gives no launch
    // intent, it builds an explicit MAIN/LAUNCHER intent for that package instead; if the app is
    // absent, startActivity then throws, which is caught below and resolved with success false.
    @PluginMethod
    public void openWireGuard(PluginCall call) {
        Log.d(TAG, "Abriendo WireGuard...");
        try {
            Intent intent = getContext().getPackageManager().getLaunchIntentForPackage("com.wireguard.android");
            if (intent == null) {
                Log.d(TAG, "getLaunchIntent null, intentando método alternativo...");
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setPackage("com.wireguard.android");
            }
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Starts from the plugin's Activity, unlike openSettings, which starts from the
                // context.
                getActivity().startActivity(intent);
                
                JSObject result = new JSObject();
                result.put("success", true);
                result.put("message", "WireGuard abierto");
                call.resolve(result);
            } else {
                JSObject result = new JSObject();
                result.put("success", false);
                result.put("message", "No se pudo crear intent para WireGuard");
                call.resolve(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error abriendo WireGuard: " + e.getMessage());
            JSObject result = new JSObject();
            result.put("success", false);
            result.put("message", "Error: " + e.getMessage());
            call.resolve(result);
        }
    }
}
