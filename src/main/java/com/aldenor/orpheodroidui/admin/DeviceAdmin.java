package com.aldenor.orpheodroidui.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * Device administrator of the visioguide mode. BootActivity asks for it when R.bool.visio_admin
 * is set, and removes it otherwise. The manifest declares it with the policies of
 * res/xml/device_admin.xml.
 */
public class DeviceAdmin extends DeviceAdminReceiver {

    /**
     * Component that names this receiver to the DevicePolicyManager.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
    }
}
