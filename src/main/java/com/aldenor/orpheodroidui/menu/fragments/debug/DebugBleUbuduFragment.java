/*
 * Debug fragment that prints beacons ranged by the Ubudu indoor-location SDK into a scrolling text
 * console. When the SDK is enabled and a namespace is configured, it registers a ranging notifier
 * on the SDK's shared instance. The notifier writes one black line per beacon through
 * `appendTextConsole`. That method colours the line as HTML, clears the console every 1000 lines
 * and scrolls to the newest line. `refresh` only updates the action bar.
 */
package com.aldenor.orpheodroidui.menu.fragments.debug;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar;
import com.ubudu.indoorlocation.ILBeacon;
import com.ubudu.indoorlocation.UbuduIndoorLocationSDK;
import com.ubudu.indoorlocation.UbuduRangedBeaconsNotifier;
import com.ubudu.indoorlocation.UbuduZone;

import java.util.List;

public class DebugBleUbuduFragment extends MenuFragment implements IMenuActionBar {

    /**
     * Threshold in milliseconds for the auto-scroll check in `appendTextConsole`.
     */
    private static final long TIME_DISABLE_AUTO_SCROLL_DOWN_WHEN_TOUCH_MS = 6000;

    /*
    * items for ActionBar
    */
    private UbuduZone currentZone = null;

    /*
    * items for console
    */
    private TextView console;
    /**
     * Number of lines appended since the console was last cleared.
     */
    private int countLine = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.debug_ble_ubudu, container, false);

        console = (TextView) view.findViewById(R.id.console);

        // if ubudu sdk is used
        if(getResources().getBoolean(R.bool.ble_use_ubudu_sdk)) {
            String namespace = getResources().getString(R.string.ble_ubudu_namespace);
            if (namespace != null && namespace.length() > 0) {
                UbuduIndoorLocationSDK locationSDK = UbuduIndoorLocationSDK.getSharedInstance(getActivity().getApplicationContext());
                // This replaces any ranged-beacons notifier already set on the shared SDK
                // instance.
                locationSDK.getIndoorLocationManager().setRangedBeaconsNotifier(new UbuduRangedBeaconsNotifier() {
                    @Override
                    public void didRangeBeacons(List<ILBeacon> beacons) {
                        if (beacons != null) {
                            for (ILBeacon b : beacons) {
                                // Each line shows major/minor and RSSI. For example: "In range
                                // beacon: 1/42 -> rssi: -70".
                                appendTextConsole("In range beacon: " + b.getMajor() + "/" + b.getMinor() + " -> rssi: " + b.getRssi(), Color.BLACK);
                            }
                        }
                    }
                });
            }
        }
        return view;
    }


    // ActionBar

    @Override
    public void updateActionBar() {
        // Only the fragment on display may change the shared action bar.
        if(!menuActivityCallback.isCurrentFragment(this)) {
            return;
        }

        OrpheoActionBar actionBar = menuActivityCallback.getOrpheoActionBar();

        TextView titleTextView = actionBar.getTitleTextView();
        // The title is replaced only when a zone is known. Otherwise it keeps its current text.
        if (currentZone != null) {
            titleTextView.setText(currentZone.getName());
        }
        actionBar.displayBack(false);
    }

    @Override
    public void clear() {
    }

    @Override
    public void refresh() {
        updateActionBar();
    }

    private void appendTextConsole(String text, int color) {
        if(console == null) {
            return;
        }

        // Once 1000 lines have been appended, the console is wiped and the count restarts, which
        // keeps the text from growing without bound.
        if(countLine >= 1000) {
            console.setText("");
            countLine = 0;
        }
        // The colour int is formatted as ARGB hex, and dropping the first two characters removes
        // the alpha. For example, `Color.BLACK` (0xFF000000) gives "FF000000", then "000000".
        String hexColor = String.format("%X", color);
        hexColor = hexColor.substring(2);
        console.append(Html.fromHtml(String.format("<font color=\"#"+hexColor+"\">"+text+"</font><br />")));
        Layout layout = console.getLayout();


        // The layout can be null before the TextView has been measured, and in that case no scroll
        // is attempted.
        if(layout != null){
            if (System.currentTimeMillis() - 0 > TIME_DISABLE_AUTO_SCROLL_DOWN_WHEN_TOUCH_MS) {
                // Distance from the bottom of the visible area to the bottom of the last line. For
                // example, a last-line bottom of 1200, a scrollY of 400 and a height of 600 give
                // 200, so the view scrolls down by 200 to show the newest line.
                int scrollDelta = layout.getLineBottom(console.getLineCount() - 1)
                        - console.getScrollY() - console.getHeight();
                if (scrollDelta > 0) {
                    console.scrollBy(0, scrollDelta);
                }
            }
        }
        countLine++;
    }



}
