package com.aldenor.orpheodroidui;

import android.content.res.Resources;

import java.util.Arrays;

/** The app's resources with some bools on that are off in the default resources (for a screen subclass in a test). */
public final class BoolsOn {

    private BoolsOn() {
    }

    public static Resources of(Resources base, Integer... ids) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return Arrays.asList(ids).contains(id) || super.getBoolean(id);
            }
        };
    }
}
