package com.aldenor.orpheodroidui.menu;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list and adds their indicators to the TabHost itself, over the
 * pages, never to its TabWidget, so a tap on a tab does nothing. Naming these in @Config(shadows = ...) lets the
 * framework's TabHost and TabSpec run as on a device.
 */
public final class RealTabHost {

    private RealTabHost() {
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
