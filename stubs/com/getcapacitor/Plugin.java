/*
 * Stand-in for Capacitor's Plugin base class (see JSObject for why). The host hands in the
 * Activity; permission requests go to that Activity, and the host hands the user's answer back
 * with permissionsAnswered once the grants are in place.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Plugin {
    private Activity activity;
    private PluginCall permissionCall;
    private String permissionCallbackName;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Asks for the permissions of every @Permission alias; the answer goes to callbackName. */
    protected void requestAllPermissions(PluginCall call, String callbackName) {
        List<String> aliases = new ArrayList<>();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            aliases.add(permission.alias());
        }
        requestPermissionForAliases(aliases.toArray(new String[0]), call, callbackName);
    }

    /** Asks for the permissions of the given @Permission aliases; the answer goes to callbackName. */
    protected void requestPermissionForAliases(String[] aliases, PluginCall call, String callbackName) {
        List<String> permissions = new ArrayList<>();
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (Arrays.asList(aliases).contains(permission.alias())) permissions.addAll(Arrays.asList(permission.strings()));
        }
        permissionCall = call;
        permissionCallbackName = callbackName;
        activity.requestPermissions(permissions.toArray(new String[0]), 0);
    }

    /** The user answered the pending request: runs its @PermissionCallback method with its call. */
    public void permissionsAnswered() throws Exception {
        Method callback = getClass().getDeclaredMethod(permissionCallbackName, PluginCall.class);
        callback.setAccessible(true);
        PluginCall call = permissionCall;
        permissionCall = null;
        callback.invoke(this, call);
    }

    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Always rejects in this stub, unlike Capacitor, whose requestPermissions asks for the
        // plug-in's permissions and resolves with their states.
        call.reject("requestPermissions no implementado");
    }
}
