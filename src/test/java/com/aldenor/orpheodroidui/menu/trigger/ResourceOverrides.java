package com.aldenor.orpheodroidui.menu.trigger;

import android.content.res.Resources;

import org.junit.rules.ExternalResource;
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
 * The resource values a test's device is configured with, where they differ from the shipped ones (a build
 * would set them in res/values of a product flavour; Robolectric cannot pick bools by qualifier). A test
 * class uses it with @Config(shadows = ResourceOverrides.class) and a @Rule ResourceOverrides.Rule, and sets
 * values with put(R.bool.x, true) (also integers and strings); they are forgotten after each test.
 */
@Implements(Resources.class)
public class ResourceOverrides extends ShadowResources {

    private static final Map<Integer, Object> VALUES = new HashMap<>();

    @RealObject
    private Resources resources;

    /** The rule that forgets the values after each test. */
    public static class Rule extends ExternalResource {
        @Override
        protected void after() {
            VALUES.clear();
        }

        public Rule put(int id, Object value) {
            VALUES.put(id, value);
            return this;
        }
    }

    @Implementation
    protected boolean getBoolean(int id) {
        Object value = VALUES.get(id);
        return value != null ? (Boolean) value : reflector(Real.class, resources).getBoolean(id);
    }

    @Implementation
    protected int getInteger(int id) {
        Object value = VALUES.get(id);
        return value != null ? (Integer) value : reflector(Real.class, resources).getInteger(id);
    }

    @Implementation
    protected String getString(int id) {
        Object value = VALUES.get(id);
        return value != null ? (String) value : reflector(Real.class, resources).getString(id);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        boolean getBoolean(int id);

        @Direct
        int getInteger(int id);

        @Direct
        String getString(int id);
    }
}
