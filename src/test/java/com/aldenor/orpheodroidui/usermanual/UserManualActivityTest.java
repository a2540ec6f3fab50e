/*
 * Opens the user manual through the stop intent factory with a "poi custom" stop whose
 * custom_poi_uuid is poi_redirect_user_manual. That stop is built from JSON with Gson. The test
 * checks the page count, the page indicator, the first legend and both background colours, then
 * turns to the second page and checks its legend.
 */
package com.aldenor.orpheodroidui.usermanual;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.HomeActivity;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.google.gson.Gson;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** B6: the user manual that a "poi custom" stop redirects to pages through the config images with their legends. */
@RunWith(RobolectricTestRunner.class)
public class UserManualActivityTest {

    /**
     * The plain content server, shared by the class's tests.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void theManualPagesThroughTheConfigImagesWithTheirLegends() {
        AppFixture.start(SERVER, "en");
        HomeActivity home = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
        // Gson parses this text leniently, so the single quotes are accepted; the keys follow the
        // Stop model's field names.
        Stop redirect = new Gson().fromJson("{'id':'manual','view':'poi custom','propertySet':{'list':"
                + "[{'name':'custom_poi_uuid','property':'poi_redirect_user_manual'}]}}", Stop.class);
        // The intent carries what the factory puts in it for this redirect stop, built from the
        // Home activity as context.
        UserManualActivity manual = AppFixture.launch(UserManualActivity.class,
                StopIntentFactory.createStopActivityIntent(home, redirect));

        ViewPager pager = manual.findViewById(R.id.user_manual_viewpager);
        TextView legend = manual.findViewById(R.id.user_manual_textview);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, manual.findViewById(R.id.user_manual_indicator).getVisibility());
        assertEquals("Choose your language", legend.getText().toString());
        // The ARGB ints of both ColorDrawables are compared as they are.
        assertEquals(-15064194, ((ColorDrawable) manual.findViewById(R.id.user_manual_root_layout).getBackground()).getColor());
        assertEquals(-1728053248, ((ColorDrawable) legend.getBackground()).getColor());

        // After the page change, 100 ms of looper time lets the legend update before it is read.
        pager.setCurrentItem(1);
        Loopers.runFor(100);
        assertEquals("Type a stop number", legend.getText().toString());
    }
}
