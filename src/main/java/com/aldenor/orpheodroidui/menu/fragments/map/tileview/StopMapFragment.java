/*
 * Shows one stop's map as a zoomable tiled image, with clickable markers for stops and a marker
 * for the user's live position. onCreateView builds the floor selector and starts the stop's asset
 * download. When every asset is ready, displayMap runs on the UI thread and reads the map size and
 * the four GPS bound properties. It then asks persistence for the map source, and the callback,
 * loadMapSrc, sets up tile levels, the affine GPS-to-pixel coefficients, markers and scaling.
 * isMapLoaded, widthMap/heightMap and the affine fields are shared state filled by that chain, and
 * updateUserPosition reads them. backStackStopIds records the stops opened here so the action
 * bar's back button can step back through them.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.tileview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.ColorUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.fragments.map.GPSPosition;
import com.aldenor.orpheodroidui.menu.fragments.map.MapFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.Marker;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerAuto;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerState;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerUserPosition;
import com.aldenor.orpheodroidui.menu.fragments.map.XYPosition;
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar;
import com.aldenor.orpheodroidutils.GPS;
import com.aldenor.orpheodroidutils.IO;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StopMapFragment extends MapFragment implements IMenuActionBar {


    /**
     * Length of the pause, in milliseconds, after a touch on the map during which user position
     * updates do not recenter the map.
     */
    private static long DO_NOT_CENTER_ON_USER_POSITION_DURING_MS = 5000;
    /**
     * Set on every touch of the tile view and compared with the time of each position update in
     * updateUserPosition.
     */
    private long lastTimeScreenTouched;
    /**
     * Ids of the stops shown in this fragment, oldest first. onCreateView appends only when the id
     * differs from the last entry, so consecutive duplicates never occur.
     */
    protected List<String> backStackStopIds = new ArrayList<String>();

    /**
     * Map size in image pixels, taken from map_width/map_height and then from ImageProperties.xml.
     * Percent markers, the affine coefficients, the tile level count and centering all scale by
     * these values.
     */
    private int widthMap = 0;
    private int heightMap = 0;
    BitmapFactory.Options decoderBitmapOptions;
    /**
     * Set true only at the end of loadMapSrc; until then updateUserPosition ignores position
     * updates.
     */
    protected boolean isMapLoaded = false;

    // GPS
    private GPSPosition mapCoordinatesBottomLeft;  // south west
    private GPSPosition mapCoordinatesTopLeft;     // north west
    private GPSPosition mapCoordinatesBottomRight; // south east
    /**
     * Coefficients built by recoverGPSparams: x = A*lon + C*lat + Tx and yFromBottom = B*lon +
     * D*lat + Ty, in map pixels.
     */
    private double affineA;
    private double affineB;
    private double affineC;
    private double affineD;
    private double affineTx;
    private double affineTy;

    /**
     * Map pixels per meter along the southern edge. It stays 0 when the GPS bounds are absent,
     * because the computation throws and is caught.
     */
    double ratioMapPixelMeter;

    protected MyTileView tileView;
    private View contentView;
    private MarkerUserPosition mUserMarker;

    /**
     * True only when all four bound properties were present and parsed as doubles. It selects
     * affine conversion over taking GPS values as raw pixels.
     */
    private boolean isGPSMap = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        center();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView( inflater, container, savedInstanceState);

        // The floor selector needs contentView, so it is built right after inflation and before
        // the download starts.
        contentView = inflater.inflate(R.layout.stop_map, container, false);
        initFloorSelector();

        // A view recreation leaves the old tile view alive, so it is destroyed before the
        // reference is replaced.
        if(tileView != null )
            tileView.destroy();

        tileView = contentView.findViewById(R.id.stop_map_tileview);

        // TIME
        long start = System.currentTimeMillis();

        Log.e("DEBUG", "onCreateView StopMapFragment");
        Log.e("DEBUG", "frag id : " + this.getId());
        if (mStop == null) {
            Log.e("DEBUG", "StopMapFragment : stop is null");
        }

        // Pushes the current stop unless it is already on top. For example, [A, B] with mStop B
        // stays [A, B], and with mStop C becomes [A, B, C].
        if( backStackStopIds.size() == 0 ||
            (backStackStopIds.size() > 0 && !backStackStopIds.get(backStackStopIds.size() -1).equals(mStop.getId()) )) {
            backStackStopIds.add(mStop.getId());
        }

        /////////////////////////////////////////////////
        // DOWNLOAD & DISPLAY
        /////////////////////////////////////////////////

        DownloadManager.getInstance().downloadStopAssets(getActivity(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onStartDownload() {
                Log.d("DEBUG", "Download Started");
            }
            @Override
            public void onDownloadedAllAssets() {
                // This callback may run off the UI thread, so the map is built through
                // runOnUiThread.
                Log.d("DEBUG", "Map assets are ready");
                // The map is built on the UI thread since it creates and adds views. The activity
                // is null once the user has left the map before the download ended.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayMap();
                    }
                });

            }

            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
            }
        });

        // Measures only the synchronous setup above, not the time until the map is displayed.
        long elapsedIO = System.currentTimeMillis() - start;

        Log.e("DEBUG", "LOAD MAP TIME = " + elapsedIO + " ms");

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tile rendering is paused in onPause and resumed here, matching the fragment's
        // visibility.
        if ( tileView != null) {
            tileView.resume();
        }

        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(tileView != null)
            tileView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the tile view and clears the reference, so the null checks in center, centerTo
        // and slideTo skip late posted work.
        if (tileView != null) {
            tileView.destroy();
            tileView = null;
        }

    }


    @Override
    public void refresh() {
        updateActionBar();

        Log.e("DEBUG", "refresh MapView");

        // Each marker whose stop id appears in the played list gets its visited look. MarkerAuto
        // and MarkerState use different calls for this, and other marker types are left unchanged.
        if( markers != null ) {

            if( menuActivityCallback != null ) {

                // Mark markers of already played stops
                for (Marker m : markers) {

                    for(String stopId_: menuActivityCallback.getStopsAlreadyPlayed()) {
                        if (m.stop != null) {

                            if (stopId_.equals(m.stop.getId())) {
                                if (m instanceof MarkerAuto) {
                                    ((MarkerAuto) m).setBackgroundSelected();
                                } else if (m instanceof MarkerState) {
                                    ((MarkerState) m).setStateAlreadyVisited();
                                }
                            }
                        }
                    }
                }
            }
        }

        // getResources needs the fragment to be attached. The posted requestLayout runs after the
        // current message, forcing a redraw when the resource flag asks for it.
        if( isAdded() ) {
            if (getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout) && tileView != null) {
                tileView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tileView.requestLayout();
                    }
                }, 0);
            }
        }

    }

    @Override
    public void clear() {

    }

    @Override
    public void updateActionBar() {

        // The shared action bar is changed only when this fragment is the one on screen.
        if (menuActivityCallback == null || !menuActivityCallback.isCurrentFragment(this) ) {
            return;
        }

        OrpheoActionBar actionBar = menuActivityCallback.getOrpheoActionBar();
        TextView titleTextView = actionBar.getTitleTextView();
        if (mStop != null && mStop.getTitle() != null) {
            // With a keycode and the flag set, the title reads for example "12 - Entrance";
            // otherwise it is the stop title alone.
            if( displayKeycodeBeforeTitle && keycode != null ) {
                titleTextView.setText(keycode + " - " + mStop.getTitle());
            }
            else {
                titleTextView.setText(mStop.getTitle());
            }
        }

        // check if backstack contain more one element
        if( backStackStopIds.size() <= 1  ) {

            // With one stop or none in history, back closes the activity when another activity
            // lies below it in the task; at the task root the back button is hidden.
            if( !getActivity().isTaskRoot()) {
                actionBar.displayBack(true);
                actionBar.setOnClickBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            }else {
                actionBar.displayBack(false);
            }

        } else {

            // Back steps through previously opened stops only when there is no floor selector
            if( floorTextViews.size() == 0 ) {
                // With a floor selector present, no back listener is set in this branch, and floor
                // changes go through the floor buttons instead.
                actionBar.displayBack(true);

                actionBar.setOnClickBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the previous stop, then drops the current one. For example, [A, B,
                        // C] becomes [A, B] and B is opened; openStop's call to onCreateView then
                        // finds B on top and does not push it again.
                        String stopId = backStackStopIds.get(backStackStopIds.size() - 2);
                        backStackStopIds.remove(backStackStopIds.size() - 1);

                        openStop(stopId);
                    }
                });

            }

        }


    }


    // ==========================================================================
    // FLOOR SELECTOR
    // ==========================================================================

    protected RelativeLayout mapSelectorLayout;

    // iterate over all stop map to get floor tag and create a Map with it
    protected Map<Integer, Stop> getFloorMaps()
    {
        // Collects every map-view stop that has an integer map_floor_index property. A non-integer
        // value throws NumberFormatException out of this method.
        List<Stop> stops = TourMLManager.getInstance().getStopsByView(mTour, "map");
        // The reversed key order puts the highest floor first, so buttons stack from top floor
        // down. Two stops with the same index keep only the later one.
        Map<Integer, Stop> maps = new TreeMap<Integer, Stop>(Collections.<Integer>reverseOrder());
        for( Stop stop : stops ) {
            String sFloor = TourMLManager.getInstance().getProperty(stop, "map_floor_index");
            if( sFloor != null ) {
                Integer floor = Integer.parseInt(sFloor);
                maps.put(floor, stop);
            }
        }
        return maps;
    }

    private List<TextView> floorTextViews = new ArrayList<>();
    private void initFloorSelector() {

        // When the current stop has no floor index, the selector is hidden and no floor buttons
        // are built, so floorTextViews stays empty.
        mapSelectorLayout = (RelativeLayout) contentView.findViewById(R.id.stop_map_selector_floor_layout);

        String sFloor = TourMLManager.getInstance().getProperty(mStop,"map_floor_index");
        if( sFloor == null ) {
            mapSelectorLayout.setVisibility(View.GONE);
            return;
        }
        else {
            mapSelectorLayout.setVisibility(View.VISIBLE);
        }

        final LinearLayout mapSelectorLayoutButtons = (LinearLayout) contentView.findViewById(R.id.stop_map_selector_floor_layout_buttons);
        TextView floorTextView = (TextView) contentView.findViewById(R.id.stop_map_selector_floor_text);

        floorTextView.setText(sFloor);

        // Black is the fallback. A missing or non-numeric tour_color makes parseInt throw
        // NumberFormatException, and the theme's marker color is used when it is set.
        Integer color = Color.BLACK;
        try {
            color = Integer.parseInt(TourMLManager.getInstance().getProperty(mTour, "tour_color"));
        }
        catch(NumberFormatException e ) {
            if( ThemeManager.getInstance().getProperty("theme_map_marker_bg_color") != null )
                color = ThemeManager.getInstance().getProperty("theme_map_marker_bg_color");
        }
        // Forces full opacity, so a parsed color with zero alpha still shows.
        color = ColorUtils.setAlphaComponent(color, 255);
        ((GradientDrawable)mapSelectorLayout.getBackground()).setColor(color);

        // Tapping the selector toggles the floor button column with a 750 ms slide.
        mapSelectorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if( mapSelectorLayoutButtons.getVisibility() == View.GONE ) {

                    // Opening slides each button from one parent height below up to its place. The
                    // column is made visible right away so the slide can be seen.
                    TranslateAnimation translateAnimation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF,0,
                            Animation.RELATIVE_TO_PARENT, 1.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f
                    );

                    int duration = 750;
                    translateAnimation.setDuration(duration);

                    for(TextView textView : floorTextViews ) {
                        textView.clearAnimation();
                        textView.startAnimation(translateAnimation);
                    }

                    mapSelectorLayoutButtons.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Closing slides the buttons down by one parent height. The listener hides the
                    // column only when the animation ends, so the slide stays visible.
                    TranslateAnimation translateAnimation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0,Animation.RELATIVE_TO_SELF,0,
                            Animation.RELATIVE_TO_PARENT, 0.0f,
                            Animation.RELATIVE_TO_PARENT, 1.0f
                    );

                    int duration = 750;
                    translateAnimation.setDuration(duration);
                    // The same animation instance is shared by all buttons, so this single
                    // listener fires for each one.
                    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mapSelectorLayoutButtons.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    for(TextView textView : floorTextViews ) {
                        textView.clearAnimation();
                        textView.startAnimation(translateAnimation);
                    }

                }
            }
        });

        // Create button for each floor
        Map<Integer,Stop> maps= getFloorMaps();
        for(Map.Entry<Integer,Stop> entry : maps.entrySet() ) {

            // The button of the floor being shown is drawn in bold; the id match ignores case.
            final Stop floorStop = entry.getValue();

            boolean isCurrentFloor = false;
            if (floorStop.getId().equalsIgnoreCase(mStop.getId()))
            {
                isCurrentFloor = true;
            }

            // The label is the floor index itself, e.g. "2" or "-1".
            String floorIndexStr = entry.getKey() + "";

            // Each button gets its own background drawable from the resource, which is then tinted
            // with the selector color.
            final TextView textView = new TextView(getActivity());
            textView.setText(floorIndexStr);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundResource(R.drawable.map_selector_bg);
            textView.setTypeface(null, isCurrentFloor ? Typeface.BOLD : Typeface.NORMAL);

            GradientDrawable drawable = (GradientDrawable)textView.getBackground();
            if( drawable != null ) {
                drawable.setColor(color);
            }

            // set layout
            int width = (int)  ImageFactory.convertDpToPixel(getActivity(), 35);
            // Buttons are 35 dp squares, spaced 5 dp apart below each.
            int height = (int)  ImageFactory.convertDpToPixel(getActivity(), 35);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.setMargins(0,0,0, (int)ImageFactory.convertDpToPixel(getActivity(), 5) );
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER);

            // click listener
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openStop(floorStop);
                }
            });

            // add in layout
            floorTextViews.add(textView);
            // Buttons are kept in floorTextViews so the toggle can animate them and
            // updateActionBar can tell whether a selector exists.
            mapSelectorLayoutButtons.addView(textView);

        }

        // Add an empty spacer view after the floor buttons
        TextView tv = new TextView(getActivity());
        // A 25 dp spacer closes the column.
        tv.setLayoutParams(new LinearLayout.LayoutParams(
                (int)  ImageFactory.convertDpToPixel(getActivity(), 25),
                (int)  ImageFactory.convertDpToPixel(getActivity(), 25)
        ));

        mapSelectorLayoutButtons.addView(tv);

    }

    private void center()
    {
        // Zooms fully out, then centers on the image middle. For example, a 4000 by 3000 map is
        // centered on (2000, 1500).
        if (tileView == null) {
            return;
        }

        // setScale is posted so it runs after any pending layout of the tile view.
        tileView.post(new Runnable() {
            @Override
            public void run() {
                tileView.setScale(0);
            }
        });

        Handler handler = new Handler();
        // The 500 ms delay lets the scale change settle before the scroll to the center.
        handler.postDelayed(new Runnable() {
            public void run() {
                centerTo(widthMap/2, heightMap/2);
            }
        }, 500);
    }


    // ==========================================================================
    // MAP
    // ==========================================================================

    private void displayMap()
    {

        // The stop's "map" source supplies map_width and map_height. Without the source, nothing
        // is loaded and the map stays empty.
        Source mapSource = TourMLManager.getInstance().getSource(mTour, mStop, "map");

        // RETRIEVE WIDTH & HEIGHT

        if( mapSource != null ) {
            if( mapSource.getPropertySet() != null ) {

                // The last map_width or map_height property wins; the values must parse as
                // integers.
                for (Property p : mapSource.getPropertySet().getList()) {
                    if (p.getName().equals("map_width") ) {
                        widthMap = Integer.parseInt(p.getProperty());
                    } else if( p.getName().equals("map_height") ) {
                        heightMap = Integer.parseInt(p.getProperty());
                    }
                }
            }

        }

        // RETRIEVE GPS COORDINATES
        // map gps coordinates is stored in properties "bound_north_east_longitude", "bound_north_east_latitude", "bound_south_west_longitude" & "bound_south_west_latitude" of the stop
        List<Property> properties = mStop != null && mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null ? mStop.getPropertySet().getList() : null;
        // The stop's bound properties are matched ignoring case, and the last occurrence of each
        // wins.
        if( properties != null ) {

            String northEastLatitude = null;
            String northEastLongitude = null;
            String southWestLatitude = null;
            String southWestLongitude = null;

            for( Property property : properties ) {
                if( property.getName().equalsIgnoreCase("bound_north_east_latitude")) { northEastLatitude = property.getProperty(); }
                else if( property.getName().equalsIgnoreCase("bound_north_east_longitude")) { northEastLongitude = property.getProperty(); }
                else if( property.getName().equalsIgnoreCase("bound_south_west_latitude")) { southWestLatitude = property.getProperty(); }
                else if( property.getName().equalsIgnoreCase("bound_south_west_longitude")) { southWestLongitude = property.getProperty(); }
            }

            // check if properties exists
            if( northEastLatitude != null && northEastLongitude != null && southWestLatitude != null && southWestLongitude != null ) {

                // The south-west, north-west and south-east corners are built from only two bound
                // points. A value that is not a number leaves isGPSMap false, and positions are
                // then used as raw pixel values.
                try {
                    mapCoordinatesBottomLeft = new GPSPosition(Double.parseDouble(southWestLongitude), Double.parseDouble(southWestLatitude));    // south west
                    // Together with bottom-left and bottom-right, this corner fixes the three
                    // points the affine transform is solved from.
                    mapCoordinatesTopLeft = new GPSPosition(Double.parseDouble(southWestLongitude), Double.parseDouble(northEastLatitude));     // north west
                    mapCoordinatesBottomRight = new GPSPosition(Double.parseDouble(northEastLongitude), Double.parseDouble(southWestLatitude)); // south east

                    isGPSMap = true;
                }
                catch(NumberFormatException e ) {
                    e.printStackTrace();
                }
            }
        }


        // The source's file path is resolved through persistence, and loading continues in
        // loadMapSrc from the callback.
        if( mapSource != null ) {

            dataPersistence.getSourceByUri(mapSource.getUri(), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    loadMapSrc(sourceDB);
                }
            });
        }

    }

    private void loadMapSrc( SourceDB mapSource )
    {
        // first check if we found it
        if( mapSource == null || mapSource.getFilePath() == null) {
            // Without a local file, the tile view is left unsized and no markers are placed.
            Log.e("DEBUG","MAP IS NULL ");
            return;
        }


        // Get properties of image and zoom
        String assetMapPath = mapSource.getFilePath();
        // Maps the downloaded archive path to its unpacked folder, e.g. "/data/x/assets/map.zip"
        // becomes "/data/x/zips/map/".
        assetMapPath = assetMapPath.replace("assets","zips").replace(".zip","")+"/";

        Log.e("DEBUG","assetMapPath " + assetMapPath);

        String zoomFile;
        // A missing or unreadable properties file gives an empty string, so both patterns below
        // match nothing.
        try {
            zoomFile = IO.readFromFile(assetMapPath+"ImageProperties.xml");
        } catch (Exception e) {
            e.printStackTrace();
            zoomFile = "";
        }

        // The size read from ImageProperties.xml, quoted with ' or ", replaces any
        // map_width/map_height set in displayMap; without the file or the attribute, those stay.
        // The inner loop keeps the last digit run of the match, which is the only one.
        Pattern pW = Pattern.compile("WIDTH=('|\")[0-9]*('|\")");
        Matcher m = pW.matcher(zoomFile);
        String text = m.find() ? m.group(0) : "";
        Matcher n = Pattern.compile("[0-9]+").matcher(text);
        while (n.find())
        {
            widthMap = Integer.parseInt(n.group());
        }

        Pattern pH = Pattern.compile("HEIGHT=('|\")[0-9]*('|\")");
        m = pH.matcher(zoomFile);
        text = m.find() ? m.group(0) : "";
        n = Pattern.compile("[0-9]+").matcher(text);
        while (n.find())
        {
            heightMap = Integer.parseInt(n.group());
        }

        Log.e("DEBUG","widthMap "+widthMap);
        Log.e("DEBUG","heightMap "+heightMap);

        // A white view at index 0 sits beneath the tiles, so areas without tiles show white.
        ImageView imageView = new ImageView(getActivity());
        imageView.setBackgroundColor(Color.WHITE);
        tileView.addView(imageView,0);
        // The tile view's coordinate space is the full-size image, which is why marker and user
        // positions are in image pixels.
        tileView.setSize(widthMap, heightMap);

        decoderBitmapOptions = new BitmapFactory.Options();
        decoderBitmapOptions.inPreferQualityOverSpeed = false;

        // Each detail level registers a template such as ".../zips/map/2-%d-%d.jpg" as tile data.
        // Column 3, row 5 then loads ".../zips/map/2-3-5.jpg". A missing or undecodable file
        // yields null for that tile.
        tileView.setBitmapProvider(new BitmapProvider() {
            @Override
            public Bitmap getBitmap(Tile tile, Context context) {

                final String template = tile.getData().toString();
                final String location = template.replace("%d-%d", tile.getColumn()+"-"+tile.getRow() );

                File file = new File(location);

                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, decoderBitmapOptions);
                } catch (Exception e) {
                    e.printStackTrace();

                    Log.e("DEBUG", "ERROR BITMAP DECODER");
                }

                return bitmap;

            }
        });

        int maxSizeImage = Math.max(widthMap, heightMap);
        // Counts how many times the longer side can be halved before it fits one 256 px tile. For
        // example, 3000 px gives ceil(3000/256)=12, log2(12)=3.58 and 4 levels above 0.
        int levelOfDetails = (int) Math.ceil((Math.log10(Math.ceil(maxSizeImage / 256.0f))) / Math.log10(2));

        float scale = 1.0f;

        // Level n is the full image at scale 1, and each lower level halves the scale. With 4 this
        // registers levels 4..0 at 1, 0.5, 0.25, 0.125 and 0.0625.
        for (int i = levelOfDetails; i >= 0; i--) {
            Log.e("DEBUG", "addDetailLevel " + assetMapPath + i + "-%d-%d.jpg  (scale : " + scale + ")");

            tileView.addDetailLevel(scale, assetMapPath + i + "-%d-%d.jpg");

            scale /= 2;        }


        Log.e("DEBUG", "levelOfDetails " + levelOfDetails);

        tileView.setBackgroundColor(Color.WHITE);
        tileView.setTransitionsEnabled(false);
        tileView.setShouldRenderWhilePanning(true);

        /////////////////////////////////////////////////
        // CENTER MAP & MARKERS & USER POSITION
        /////////////////////////////////////////////////


        if( isGPSMap ) {
            // Needs widthMap and heightMap final, since the coefficients are scaled by the map
            // size.
            try {
                // Recover GPS params of the map (coordinate of corner, affine transform)
                recoverGPSparams();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Meters along the southern edge, between the south-east and south-west corners. For
            // example, 2000 px over 500 m gives 4 px per meter.
            double distInMeter_Longitude = GPS.gps2m( mapCoordinatesBottomRight.getLatitude(), mapCoordinatesBottomRight.getLongitude() ,mapCoordinatesBottomLeft.getLatitude(), mapCoordinatesBottomLeft.getLongitude() );
            ratioMapPixelMeter = widthMap/distInMeter_Longitude;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Refresh coordinates of markers (in pixels on the map)
        if( markers != null ){

            // Update ratio map/markers

            for (Marker marker : markers) {
                // Every marker is removed first, then re-added with fresh pixel positions, so a
                // reload leaves no stale placements.
                marker.setRatioMapPixelMeter(ratioMapPixelMeter);
                tileView.removeMarker(marker);
            }

            for (Marker marker : markers) {
                addMarker(marker);
            }
        }

        Log.e("Map","bitmap levelOfDetails " + levelOfDetails);

        // Allows zooming from the minimum-scale mode's lower bound up to twice the image size.
        tileView.setScaleLimits(0, 2.0f);

        // Minimum scale mode comes from the stop's "map_zoom" property (fill by default)

        String zoom = TourMLManager.getInstance().getProperty(mStop,"map_zoom");
        // A value other than fill or fit leaves the tile view's minimum scale mode unchanged.
        if( zoom != null ) {
            if (zoom.equalsIgnoreCase("fill")) {
                tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FILL);
            } else if (zoom.equalsIgnoreCase("fit")) {
                tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT);
            }
        } else {
            tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FILL);
        }

        // Zooms out and centers once the size and scale rules are set.
        center();

        // Markers are resized to the new scale. The user marker is resized inside the same loop,
        // so it is resized only when there is at least one marker.
        tileView.registerForScaleChanged(new MyTileView.ScaleChangedListener() {
            @Override
            public void onScaleChanged(float newScale, float savedScale) {

                if( markers == null)
                    return;

                // Markers are null-checked above, so a map without markers never resizes the user
                // marker here.
                for( Marker m : markers ) {
                    m.updateSize(newScale);

                    if( mUserMarker != null )
                        mUserMarker.updateSize(newScale);
                }

            }
        });

        tileView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false so the tile view still pans and zooms; the touch time only pauses
                // auto-centering.
                lastTimeScreenTouched = System.currentTimeMillis();
                return false;
            }
        });

        // The user marker is blue unless the theme sets a color.
        Integer colorUserPosition = Color.BLUE;
        if( ThemeManager.getInstance().getProperty("theme_map_user_position_bg_color") != null )
            colorUserPosition = ThemeManager.getInstance().getProperty("theme_map_user_position_bg_color");

        // The user marker is created here but placed on the map only by the first position update.
        mUserMarker = new MarkerUserPosition(getActivity(), colorUserPosition);
        mUserMarker.setRatioMapPixelMeter(ratioMapPixelMeter);

        // From here on, updateUserPosition places the user marker.
        isMapLoaded = true;

        // Refreshes the back button and title now that the map is shown.
        updateActionBar();

    }

    // ==========================================================================
    // MARKERS
    // ==========================================================================

    private int poiCodeMin = 999999;
    /**
     * Sets the marker's look and listeners, converts its position to image pixels, and places it.
     * It also lowers poiCodeMin to the marker's numeric stop code when that code is smaller.
     */
    private void addMarker( final Marker marker )
    {

        // Every placed state marker starts in its normal look, even one refresh marked as visited.
        if( marker instanceof MarkerState )
            ((MarkerState) marker).setStateNormal();

        // A click opens the marker's stop; a marker without a stop shows an error message instead.
        marker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Marker m = (Marker)v;

                if(m.stop != null )
                {
                    Log.e("DEBUG","open stop "+m.stop.getTitle());
                    openStop(m.stop);
                }
                else {
                    OrpheoApplication.displayMessage(getContext(), "ERROR", "Stop is null");
                }
            }
        });

        // Press feedback only. Multi-touch is ignored so pinch zoom is not taken as a press, and
        // every branch returns false so the click listener still fires.
        marker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if( motionEvent.getPointerCount() > 1 )
                    return false;

                // While the finger is down, a state marker shows its visited look, and on release
                // it returns to normal.
                if( motionEvent.getAction() ==  MotionEvent.ACTION_DOWN ) {

                    if( view instanceof MarkerState ) {
                        ((MarkerState)view).setStateAlreadyVisited();
                    }


                    return false;
                }
                else if( motionEvent.getAction() ==  MotionEvent.ACTION_UP ) {
                    if( view instanceof MarkerState )
                        ((MarkerState) view).setStateNormal();

                    return false;
                }
                return false;
            }
        });

        // Convert GPS / % XY to "image" XY
        double posXpx = 0;
        // Positions stay 0 when the marker has neither an XY nor a GPS position, and such a marker
        // is not placed.
        double posYpx = 0;

        if( marker.positionXY != null )
        {
            XYPosition pos = marker.positionXY;

            // Transform position (percentage) into pixel position on the map
            posXpx = (pos.x * widthMap)/100.0d;
            // Percent y counts from the bottom, while image y counts from the top. For example,
            // x=25 and y=25 on a 2000 by 1000 map give (500, 750).
            posYpx = heightMap - (pos.y * heightMap)/100.0d;
        }
        else if( marker.positionGPS != null )
        {
            // GPS positions go through the affine transform, or are truncated to pixels on a
            // non-GPS map.
            Point posXY = getXYPositionFromGPSposition(marker.positionGPS);
            posXpx = posXY.x;
            posYpx = posXY.y;
        }

        // A marker with either pixel coordinate exactly 0 is skipped, like a marker without a
        // position.
        if( posXpx != 0 && posYpx != 0) {


            // Placed with the marker's size subtracted and with -0.5 anchors, both relative to its
            // current width and height.
            tileView.addMarker(marker, posXpx - (marker.getWidth() / 2), posYpx - (marker.getHeight() / 2), -0.5f, -0.5f);

            // Reset the marker to its base size
            marker.updateSize(1.0f);

            // The pixel position replaces the original percent or GPS position. Later conversions
            // treat it as percent, and a GPS position is used only when the XY position is null.
            marker.positionXY = new XYPosition(posXpx, posYpx);

            // Keep the lowest numeric stop code
            try {
                // Non-numeric stop codes throw and are ignored, leaving poiCodeMin unchanged.
                if( Integer.parseInt(marker.stopCode) <= poiCodeMin ) {
                    poiCodeMin = Integer.parseInt(marker.stopCode);
                }
            }
            catch(Exception e) {}

        }
    }

    // ==========================================================================
    // USER POSITION
    // ==========================================================================

    // Receives the new user position and moves the user marker
    @Override
    public void updateUserPosition( final double longitude, final double latitude, final double altitude, final float accuracy)
    {
        // Posted to the UI thread, so updates can arrive from any thread and are applied in order.
        tileView.post(new Runnable() {
            @Override
            public void run() {

                // Updates before the map is loaded or on a map without GPS bounds are dropped.
                if( !isMapLoaded || tileView == null || mUserMarker == null )
                    return;

                if( !isGPSMap )
                    return;

                GPSPosition gpsPosition = new GPSPosition(longitude, latitude);

                Point posXY = getXYPositionFromGPSposition(gpsPosition);

                // The accuracy circle is shown only when the resource flag is set.
                if(getResources().getBoolean(R.bool.gps_display_circle_accuracy)) {
                    mUserMarker.setAccuracy(accuracy);
                }

                // The marker is removed and re-added, so it is always placed once at the newest
                // position.
                tileView.removeMarker(mUserMarker);
                tileView.addMarker(mUserMarker, posXY.x , posXY.y, -0.5f, -0.5f);

                // Reset the marker to its base size
                mUserMarker.updateSize(1.0f);
                mUserMarker.positionGPS = gpsPosition;

                Log.e("DEBUG","posXY.x "+posXY.x);
                Log.e("DEBUG","posXY.y "+posXY.y);

                long start = System.currentTimeMillis();

                // Recenters only when at least 5000 ms have passed since the last touch and the
                // position lies at positive coordinates. For example, a touch at t and an update
                // at t+3000 leaves the view where the user moved it.
                if( start - lastTimeScreenTouched >= DO_NOT_CENTER_ON_USER_POSITION_DURING_MS && posXY.x > 0 && posXY.y > 0) {
                    // Center on user position
                    centerTo(posXY.x, posXY.y);
                }

            }
        });

    }

    // ==========================================================================
    // GPS TOOLS
    // ==========================================================================

    private Point getXYPositionFromGPSposition(GPSPosition gpsPosition)
    {
        // Returns image pixels, with y measured from the top.
        Point posXY;
        // On a GPS map the affine transform is applied; otherwise longitude and latitude are taken
        // as pixel x and y, truncated toward zero.
        if( isGPSMap ) {
            // Compute userPosition on the map

            // Apply affine transformation
            posXY = applyAffineTransform(gpsPosition);
        }
        else {
            // Convert userPosition in the right coordinates
            posXY = new Point((int) gpsPosition.getLongitude(), (int) gpsPosition.getLatitude());
        }

        return posXY;
    }


    /**
     * Computes x from the A/C/Tx row and a bottom-based y from the B/D/Ty row, then flips y
     * against heightMap. Both results are truncated to int.
     */
    private Point applyAffineTransform(GPSPosition gpsPosition) {

        // Apply affine transformation
        int x =  (int) (affineA * gpsPosition.getLongitude()  + affineC * gpsPosition.getLatitude()  + affineTx);
        // With the example from recoverGPSparams, (lon 1, lat 0.5) gives x=500 and y=500-250=250.
        int y = heightMap - (int) ( affineB * gpsPosition.getLongitude()  + affineD * gpsPosition.getLatitude()  + affineTy);

        return new Point(x, y);
    }

    /**
     * Solves the affine map that sends south-west to pixel (0,0), north-west to (0,height) and
     * south-east to (width,0), with y counted from the bottom.
     */
    private void recoverGPSparams()
    {

        GPSPosition bL = mapCoordinatesBottomLeft;  // south west
        GPSPosition tL = mapCoordinatesTopLeft;     // north west
        GPSPosition bR = mapCoordinatesBottomRight; // south east

        // Without all three corners the coefficients keep their previous values, which are 0 at
        // first.
        if( bL == null || bR == null || tL == null )
            return;

        // Inverse of the determinant of the 3x3 matrix whose columns are (lon, lat, 1) of the
        // south-west, north-west and south-east corners.
        double inverseDeterminant = 1d / ( bL.getLongitude()     * (tL.getLatitude() - bR.getLatitude())
                            - bL.getLatitude()      * (tL.getLongitude() - bR.getLongitude())
                            +(tL.getLongitude() * bR.getLatitude() - bR.getLongitude() * tL.getLatitude()) );

        // Affine transformation
        //        [ a, c, tx ]
        //        [ b, d, ty ]
        //        [ 0, 0, 1  ]
        // see (ax+cy+tx , bx+dy+ty)
        double affin[] = new double[9];
        // After scaling, these nine values form that matrix's inverse. Applied to (lon, lat, 1),
        // its rows give the weights of the south-west, north-west and south-east corners: entries
        // 0/3/6, 1/4/7 and 2/5/8.
        affin[0] = (tL.getLatitude() - bR.getLatitude());
        affin[1] = (bR.getLatitude() - bL.getLatitude());
        affin[2] = (bL.getLatitude() - tL.getLatitude());
        affin[3] = (bR.getLongitude() - tL.getLongitude());
        affin[4] = (bL.getLongitude() - bR.getLongitude());
        affin[5] = (tL.getLongitude() - bL.getLongitude());
        affin[6] = (tL.getLongitude() * bR.getLatitude() - tL.getLatitude() * bR.getLongitude());
        affin[7] = (bL.getLatitude() * bR.getLongitude() - bL.getLongitude() * bR.getLatitude());
        affin[8] = (bL.getLongitude() * tL.getLatitude() - bL.getLatitude() * tL.getLongitude());

        // Divides the cofactors by the determinant, completing the inverse.
        for( int i = 0; i < 9; i++ ) {
            affin[i] = affin[i] * inverseDeterminant;
        }

        // x is the south-east weight times the width, and y from the bottom is the north-west
        // weight times the height. For example, corners (0,0), (0,1) and (2,0) on a 1000 by 500
        // map give A=500, D=500 and all other coefficients 0.
        affineA = affin[2] * widthMap;
        affineB = affin[1] * heightMap;
        affineC = affin[5] * widthMap;
        affineD = affin[4] * heightMap;
        affineTx = affin[8] * widthMap;
        affineTy = affin[7] * heightMap;

    }

    // ==========================================================================
    // MOVE MAP ACTIONS
    // ==========================================================================

    private void centerTo( final double x, final double y )
    {
        // A no-op after onDestroy has cleared the tile view.
        if (tileView == null)
            return;

        // Jumps without animation so the point (x, y) in image pixels sits in the middle of the
        // view.
        tileView.post(new Runnable() {
            @Override
            public void run() {
                tileView.scrollToAndCenter(x, y);
            }
        });
    }

    /**
     * Like centerTo, but hands the move to the tile view's slideTo.
     */
    private void slideTo( final double x, final double y )
    {
        if (tileView == null)
            return;

        // Posted to run after pending layout, like centerTo.
        tileView.post(new Runnable() {
            @Override
            public void run() {
                tileView.slideTo(x, y);
            }
        });
    }


}
