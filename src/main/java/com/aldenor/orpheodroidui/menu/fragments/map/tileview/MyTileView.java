/*
 * Extends the tile view so that one outside listener is told of each scale change after the base
 * class has handled it. Each call to registerForScaleChanged replaces the previous listener, and
 * passing null stops the callbacks.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.tileview;

import android.content.Context;
import android.util.AttributeSet;

import com.qozix.tileview.TileView;

public class MyTileView extends TileView {

    public interface ScaleChangedListener {
        void onScaleChanged(float scale, float previous);
    }
    private ScaleChangedListener listner = null;

    public MyTileView(Context context) {
        super(context, null);
        // Only the context-only constructor turns off child clipping, so children of this view may
        // draw outside its bounds.
        this.setClipChildren(false);
    }

    public MyTileView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public MyTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScaleChanged(float currentScale, float previousScale) {
        // The base handling runs before the listener hears of the change.
        super.onScaleChanged(currentScale, previousScale);
        if(listner != null) listner.onScaleChanged(currentScale, previousScale);
    }

    public void registerForScaleChanged(ScaleChangedListener listner) {
        this.listner = listner;
    }
}
