package com.aldenor.orpheodroidui.menu;

import android.support.v4.app.Fragment;
import android.widget.TabWidget;

import com.aldenor.orpheodroidui.R;
import com.aldenor.testing.Loopers;

/** The tour menu's tabs as the visitor uses them. */
public final class TourMenu {

    private TourMenu() {
    }

    /** Taps tab i and returns its page's fragment (the pager adapter's tag for page i). */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T showTab(MenuActivity menu, int i) {
        ((TabWidget) menu.findViewById(android.R.id.tabs)).getChildTabViewAt(i).performClick();
        Loopers.runFor(100);
        return (T) menu.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.menu_viewpager + ":" + i);
    }
}
