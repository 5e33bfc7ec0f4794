package com.ixronex.tracking;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Dice si esta app es Device Owner del dispositivo.
 */
public class DeviceOwnerHelper {

    public static boolean isDeviceOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isDeviceOwnerApp(context.getPackageName());
    }
}
