package com.aldenor.testing;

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
 * The resource values a test's device is built with where they differ from the shipped ones (a build would set
 * them in the res/values of a product flavour; Robolectric can't pick bools by qualifier): bools, integers and
 * strings (and string arrays) set here replace the shipped ones for every Resources of the app, the rest is read as shipped.
 * robolectric.properties names this shadow for every test; a test class that sets values has a
 * ResourceOverrides.Rule, which forgets them after each test.
 */
@Implements(Resources.class)
public class ResourceOverrides extends ShadowResources {

    private static final Map<Integer, Object> VALUES = new HashMap<>();

    @RealObject
    private Resources resources;

    /** For the rest of the test; set in an Application's onCreate, it holds before the app's own onCreate. */
    public static void set(int id, Object value) {
        VALUES.put(id, value);
    }

    /** Forgets the values after each test; put sets some in a field initializer: new Rule().put(R.bool.x, true). */
    public static class Rule extends ExternalResource {
        public Rule put(int id, Object value) {
            set(id, value);
            return this;
        }

        @Override
        protected void after() {
            VALUES.clear();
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

    @Implementation
    protected String[] getStringArray(int id) {
        Object value = VALUES.get(id);
        return value != null ? (String[]) value : reflector(Real.class, resources).getStringArray(id);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        boolean getBoolean(int id);

        @Direct
        int getInteger(int id);

        @Direct
        String getString(int id);

        @Direct
        String[] getStringArray(int id);
    }
}
