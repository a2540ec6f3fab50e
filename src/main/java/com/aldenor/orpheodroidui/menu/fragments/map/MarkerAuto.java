/*
 * Text-label marker used when a marker asset has no images: white centered text on a selector
 * background, optionally recolored from the theme. Its height is fixed from screen density while
 * its width follows the text. updateSize keeps that shape whatever the map scale, unless resizing
 * is disabled.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidui.R;
import com.qozix.tileview.markers.MarkerLayout;

public class MarkerAuto extends Marker{
    private boolean disableUpdateSize = false;

    public int width, height;

    public String title;

    public MarkerAuto(Context context) {
        super(context);

        setTransformationMethod(null);
        setTextColor(Color.WHITE);
        setPadding(20,0,20,0);
        setEllipsize(null);
        setHorizontallyScrolling(false);
        setGravity(Gravity.CENTER);

        /*
            GUI CONFIG
         */

        height = getResources().getDisplayMetrics().densityDpi / 5;
        // The minimum size is a fifth of the screen density in dpi, e.g. 96 px on a 480 dpi
        // screen.
        width = getResources().getDisplayMetrics().densityDpi / 5;
        setMinHeight(height);
        setMinWidth(width);

        setBackgroundResource(R.drawable.map_rect_poi_selector);
        if(ThemeManager.getInstance().getProperty("theme_map_marker_bg_color") != null) {
            setBackgroundColor(ThemeManager.getInstance().getProperty("theme_map_marker_bg_color"));
        }
    }

    /**
     * Set the name of marker
     *
     * @param title name of marker
     */
    public void setTitle(String title) {
        this.title = title;
        setText(title);
    }

    @Override
    public void setBackgroundColor(int color){
        // Relies on the background set in the constructor being a StateListDrawable whose current
        // state is a GradientDrawable. Only that current state's drawable is recolored.
        StateListDrawable stateListDrawable = (StateListDrawable) getBackground();
        GradientDrawable gradientDrawable = (GradientDrawable) stateListDrawable.getCurrent();
        gradientDrawable.setColor(color);
    }

    public void setBackgroundSelected(){
        setBackgroundResource(R.drawable.map_rect_poi_grey);
    }

    @Override
    public void updateSize(float scale) {
        super.updateSize(scale);

        // Scale is stored but not applied: width wraps the text and height stays at the
        // density-based value. Nothing changes while resizing is disabled or before the view has
        // layout params.
        MarkerLayout.LayoutParams params = (MarkerLayout.LayoutParams) getLayoutParams();
        if(params != null && !disableUpdateSize){
            params.width = MarkerLayout.LayoutParams.WRAP_CONTENT;
            params.height = height;
            setLayoutParams(params);
        }
    }

    public void setDisableUpdateSize(boolean disableUpdateSize) {
        this.disableUpdateSize = disableUpdateSize;
    }
}
