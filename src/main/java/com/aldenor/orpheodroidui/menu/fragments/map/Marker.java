/*
 * Base view for a map marker: a text view carrying the linked stop, tour, stop code and optional
 * GPS and XY positions. It also holds the map's pixel-per-meter ratio and current scale, set
 * through setRatioMapPixelMeter and updateSize. Subclasses decide appearance and size. In debug
 * mode, draw first paints circles showing the trigger radii of the marker's stop, then draws the
 * view itself.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.v7.widget.AppCompatTextView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.trigger.GPSTrigger;
import com.aldenor.orpheodroidutils.Color;

import java.util.List;

public abstract class Marker extends AppCompatTextView {
    public Stop stop;
    public Tour tour;
    public GPSPosition positionGPS;
    public XYPosition positionXY;
    /**
     * Default code kept when the linked stop has no keycode property.
     */
    public String stopCode = "0";

    protected double ratioMapPixelMeter;
    protected float scale;

    private Context context;

    public Marker(Context context) {
        super(context);
        this.context = context;
    }

    public void setRatioMapPixelMeter(double ratio) {
        ratioMapPixelMeter = ratio;
    }

    /**
     * Update the size of the marker
     *
     * @param scale current map scale
     */
    public void updateSize(float scale){
        // Only stored here. Subclasses call this first and then resize, and draw uses the stored
        // value to scale trigger radii.
        this.scale = scale;
    }

    @Override
    public void draw(Canvas canvas) {

        if(context instanceof MenuActivity){
            if(((MenuActivity) context).getOrpheoActionBar().DEBUG_MODE) {
                // Try to draw outside the bounds
                Rect bounds = new Rect();
                canvas.getClipBounds(bounds);
                // Widens the clip by 100000 pixels on every side so the radius circles can extend
                // past the marker's own bounds.
                bounds.inset(-100000, -100000);
                canvas.clipRect(bounds, Region.Op.REPLACE);

                //Display radius of PIO
                List<GPSTrigger> gpsTriggers = ((MenuActivity) context).getGPSTriggers();
                if(gpsTriggers != null ){
                    for (GPSTrigger gpsTrigger : gpsTriggers){
                        if(gpsTrigger != null && gpsTrigger.stop != null && this.stop != null && gpsTrigger.stop.getId() != null && gpsTrigger.stop.getId().equals(this.stop.getId())){
                            // Radii in meters become pixels through the map ratio and scale. For
                            // example, a 10 m radius at 2 px per meter and scale 1.5 gives a 30 px
                            // circle centered on the marker.
                            double innerRadius = gpsTrigger.innerRadius * ratioMapPixelMeter * scale;
                            double outerRadius = gpsTrigger.outerRadius * ratioMapPixelMeter * scale;
                            Paint innerPaint = new Paint();
                            innerPaint.setStyle(Paint.Style.FILL);
                            innerPaint.setAntiAlias(true);
                            innerPaint.setColor(Color.alterAlpha(android.graphics.Color.BLACK, 0.3f));
                            Paint outerPaint = new Paint();
                            outerPaint.setStyle(Paint.Style.FILL);
                            outerPaint.setAntiAlias(true);
                            outerPaint.setColor(Color.alterAlpha(android.graphics.Color.BLACK, 0.3f));
                            canvas.drawCircle(getWidth()/2.0f,getHeight()/2.0f, (float) innerRadius, innerPaint);
                            canvas.drawCircle(getWidth()/2.0f,getHeight()/2.0f, (float) outerRadius, outerPaint);
                        }
                    }
                }
            }
        }

        // The view's own content is drawn last so it sits above the circles.
        super.draw(canvas);
    }
}
