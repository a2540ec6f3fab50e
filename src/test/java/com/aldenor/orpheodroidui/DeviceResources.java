package com.aldenor.orpheodroidui;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The resources of a device built with other values: bools and integers set here (R.bool.neo,
 * R.bool.full_download_content...) replace the shipped ones for every Resources of the app; the rest
 * is read as shipped. A test names it in @Config(shadows = DeviceResources.class) and calls clear()
 * after each test.
 */
@Implements(Resources.class)
public class DeviceResources extends ShadowResources {

    private static final Map<Integer, Object> VALUES = new HashMap<>();

    @RealObject
    private Resources real;

    public static void set(int id, Object value) {
        VALUES.put(id, value);
    }

    public static void clear() {
        VALUES.clear();
    }

    @Implementation
    protected boolean getBoolean(int id) {
        Object value = VALUES.get(id);
        return value != null ? (Boolean) value : reflector(Shipped.class, real).getBoolean(id);
    }

    @Implementation
    protected int getInteger(int id) {
        Object value = VALUES.get(id);
        return value != null ? (Integer) value : reflector(Shipped.class, real).getInteger(id);
    }

    @ForType(Resources.class)
    interface Shipped {
        @Direct
        boolean getBoolean(int id);

        @Direct
        int getInteger(int id);
    }
}
