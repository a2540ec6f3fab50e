/*
 * Builds the custom toolbar for one activity. It inflates a layout, installs it as the support
 * action bar's custom view, wires default handlers for the back, home, scan and sound icons, and
 * applies theme colours. A set of visibility flags holds the bar's state; each display* setter
 * writes one flag and then calls updateTitleUi, which sets every icon's visibility and pads the
 * title evenly, so callers may toggle icons in any order. Only a weak reference to the activity is
 * kept, and handlers read it when they fire. initMenuPlus builds the overflow menu that
 * updateMenuItem later edits. A hidden tap counter unlocks a debug mode with a password-protected
 * exit on visioguide devices.
 */
package com.aldenor.orpheodroidui.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.presenters.FavoritePresenter;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ui.CustomTypefaceSpan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class OrpheoActionBar {

    /**
     * Inflated root of the bar, placed into the action bar as its custom view. It also receives
     * the long-press listener (last-modified toast) and the touch listener (debug tap counter).
     */
    public View rootCustomView;

    private ImageView menuView;
    private ImageView backView;
    private ImageView homeView;
    private ImageView scanView;
    private ImageView searchView;
    private ImageView bleView;
    private ImageView soundView;
    private ImageView menuPlusView;

    private TextView titleView;

    private ActionBar actionbar;

    /**
     * Tap threshold for debug mode. The counter goes up on each ACTION_DOWN on the root view, and
     * a delayed task sets it back to zero timerCountClickMapMS after each tap.
     */
    private int numberOfClickNeededToShowDebugMode = 7;
    private int countClickMap=0;
    private long timerCountClickMapMS = 2000;
    /**
     * Set to true once the tap threshold is reached on a visioguide device. Nothing in this class
     * sets it back to false.
     */
    public boolean DEBUG_MODE = false;

    /**
     * Visibility flags read by updateTitleUi. Change them through the display* setters so the
     * title padding is recomputed along with the icons.
     */
    private boolean isTitleBarVisible;
    private boolean isSoundVisible;
    private boolean isBleVisible;
    private boolean isMenuPlusVisible;

    /**
     * Fetched again each time the sound dialog opens; the seek bar listener uses it to write the
     * music stream volume.
     */
    private AudioManager audioManager;
    private boolean isSearchVisible;
    private boolean isBackVisible;
    private boolean isHomeVisible;
    private boolean isMenuVisible;
    private boolean isScanVisible;
    
    /**
     * Resolves asset URIs to local files through PersistenceHandler callbacks, for themed icons
     * and the share image.
     */
    private IDataPersistence dataPersistence;
    /**
     * Weak, so the bar does not keep the activity alive. Every handler calls get() when it fires,
     * not when it is built.
     */
    private WeakReference<Activity> activityReference;

    /**
     * menuPopupHelper is rebuilt on each tap of the menu-plus icon. menuPlus holds the Menu
     * inflated by initMenuPlus. poiShareImageUri stays null unless the stop has a share asset, and
     * null means no share action.
     */
    private MenuPopupHelper menuPopupHelper;
    private Menu menuPlus;
    private String poiShareImageUri = null;

    private FavoritePresenter favoritePresenter = new FavoritePresenter();
    
    /**
     * Icons for the overflow menu. Each starts as a bundled drawable and is replaced if the
     * persistence callback delivers a themed file.
     */
    private Drawable iconFavoritesAddTo;
    private Drawable iconFavoritesRemoveFrom;
    private Drawable iconShare;

    /**
     * Wires the whole bar in a fixed order: inflate, attach listeners, look up child views,
     * install into the action bar, theme, set default visibility, optionally start the BLE status
     * timer, and finally apply the home-action override.
     */
    public OrpheoActionBar(final Context context, Activity activity, ActionBar actionbar) {

        activityReference = new WeakReference<Activity>(activity);
        // Built from the activity, not from the passed context, so asset lookups use the activity.
        dataPersistence = new DataFilesPersistence(activityReference.get());

        this.actionbar = actionbar;

        // Inject layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout-params of the XML root are not applied. This is
        // why the width is forced to MATCH_PARENT after the view is attached below.
        rootCustomView = inflater.inflate(R.layout.actionbar_custom_view, null, false);

        // A long press shows the application's last-modified value in a toast. Returning false
        // leaves the long press unconsumed.
        rootCustomView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DataFilesPersistence dataFilesPersistence = new DataFilesPersistence(activityReference.get());
                String applicationId = dataFilesPersistence.getApplicationId();
                // With no stored application id there is nothing to look up, so nothing is shown.
                if (applicationId == null) return false;

                dataFilesPersistence.getApplicationById(applicationId, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadApplication(Application application) {
                        if (application == null) return;

                        String lastModified = application.getLastModified();

                        try {
                            // A value in yyyy-MM-dd'T'HH:mm:ss.SSS form is reparsed and shown in
                            // the device locale. A null or differently shaped value throws into
                            // the catch, and the raw string is shown unchanged.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                            java.util.Date date = simpleDateFormat.parse(lastModified);
                            lastModified = date.toLocaleString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(activityReference.get(), "Last modified : " + lastModified, Toast.LENGTH_LONG).show();


                    }
                });
                return false;
            }
        });
        // Returns false so the touch still reaches the view's normal handling; that is what lets
        // the long-press listener above fire.
        rootCustomView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Show vizio mode
                    OrpheoActionBar.this.countClickMap++;
                    // The threshold only counts on a visioguide device. While the counter stays at
                    // or above the threshold, each further tap runs this setup again.
                    if(OrpheoActionBar.this.countClickMap >= OrpheoActionBar.this.numberOfClickNeededToShowDebugMode
                            && VisioguideManager.isVisioguide(context)){
                        DEBUG_MODE = true;
                        // A red background marks debug mode. The home icon becomes a close icon,
                        // and its click listener is replaced by the exit-password dialog,
                        // overriding the navigation listener set further down.
                        rootCustomView.setBackgroundColor(Color.RED);
                        displayHome(true);
                        homeView.setImageResource(R.drawable.popup_close);
                        setOnClickHomeListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {

                                AlertDialog.Builder alert = new AlertDialog.Builder(activityReference.get());

                                alert.setTitle("Exit Password");

                                // Set an EditText view to get user input
                                final EditText input = new EditText(activityReference.get());
                                // Numeric keyboard with masked digits.
                                input.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
                                alert.setView(input);

                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    // stopLockTask needs API 21, hence the annotation.
                                    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        String value = input.getText().toString();

                                        // Only an exact match of the visio_exit_password setting
                                        // exits. Any other input, including an empty one, only
                                        // shows a toast and the dialog closes.
                                        if (value.equals(activityReference.get().getString(R.string.visio_exit_password))) {

                                            if(VisioguideManager.isVisioguide(activityReference.get())){
                                                // Only when the visio_disable_status_bar setting is
                                                // on is the status bar restored before exiting.
                                                if(activityReference.get().getResources().getBoolean(R.bool.visio_disable_status_bar)){
                                                    try {
                                                        // Enable the expand bar
                                                        Log.d("DEBUG", "Re enable status bar");
                                                        // StatusBarManager is not public SDK API, so it is
                                                        // reached by reflection on the "statusbar" system
                                                        // service. Calling disable(0) clears all disable
                                                        // flags.
                                                        Object statusBarService = activityReference.get().getSystemService("statusbar");
                                                        Class<?> clazz = Class.forName("android.app.StatusBarManager");
                                                        Method method = clazz.getMethod("disable", int.class);
                                                        method.setAccessible(true);
                                                        method.invoke(statusBarService, 0);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                            try {
                                                // Leaves lock task mode. Any failure is logged and
                                                // the exit continues.
                                                activityReference.get().stopLockTask();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                // Force-stops this app's own package through a root
                                                // shell. If the su binary is absent, exec throws
                                                // IOException, which is only logged.
                                                Runtime.getRuntime().exec(new String[]{"su","-c","am force-stop " + activityReference.get().getPackageName()});
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        else {
                                            Toast.makeText(activityReference.get(), "Wrong password",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                });

                                AlertDialog alertDialog = alert.create();
                                if(alertDialog.getWindow() != null){
                                    // Opens the soft keyboard together with the dialog so the
                                    // password can be typed at once. The window check guards
                                    // against a dialog without a window.
                                    alertDialog.getWindow().setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                                alertDialog.show();
                            }
                        });

                    }

                    // Reset the click
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            countClickMap =0;
                        }
                    }, timerCountClickMapMS);
                }
                return false;
            }
        });


        // Get action bar element
        this.titleView = rootCustomView.findViewById(R.id.actionbar_custom_view_title);
        // Child lookups must come after inflation and before the listeners and tint calls below,
        // which use these fields.
        this.menuView = rootCustomView.findViewById(R.id.actionbar_custom_view_menu_icon);
        this.backView = rootCustomView.findViewById(R.id.actionbar_custom_view_back_icon);
        this.homeView = rootCustomView.findViewById(R.id.actionbar_custom_view_home_icon);
        this.scanView = rootCustomView.findViewById(R.id.actionbar_custom_view_scan_icon);
        this.searchView = rootCustomView.findViewById(R.id.actionbar_custom_view_search_icon);
        this.soundView = rootCustomView.findViewById(R.id.actionbar_custom_view_sound_icon);
        this.bleView = rootCustomView.findViewById(R.id.actionbar_custom_view_ble_icon);
        this.menuPlusView = rootCustomView.findViewById(R.id.actionbar_custom_view_menu_plus);

        // Inject it to the action bar
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(rootCustomView);

        // The custom view's parent is the appcompat Toolbar. Zeroing its content insets and
        // padding lets the bar reach both screen edges.
        Toolbar parent =(Toolbar) rootCustomView.getParent();
        parent.setContentInsetsAbsolute(0,0);
        parent.setPadding(0, 0, 0, 0);

        View rawbar = actionbar.getCustomView();
        ViewGroup.LayoutParams rawParams = rawbar.getLayoutParams();
        // Without this, the custom view keeps the action bar's default layout width instead of
        // spanning the toolbar.
        rawParams.width = ActionBar.LayoutParams.MATCH_PARENT;
        rawbar.setLayoutParams(rawParams);


        // Adding callback listeners
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delegates to the activity, so its own back handling (fragments, overrides)
                // applies.
                activityReference.get().onBackPressed();
            }
        });

        homeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current activity is finished first. Then the class named by the
                // intent_home_click string is started with NEW_TASK|CLEAR_TASK, so it becomes the
                // root of a fresh task. If the class name does not resolve, the error is logged
                // and the activity is still finished.
                activityReference.get().finish();
                Class target;
                try {
                    target = Class.forName(activityReference.get().getResources().getString(R.string.intent_home_click));

                    Intent i = new Intent(activityReference.get(), target);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activityReference.get().startActivity(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Same launch as the click, but without finishing the current activity first.
        homeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Class target;
                try {
                    target = Class.forName(activityReference.get().getResources().getString(R.string.intent_home_click));

                    Intent i = new Intent(activityReference.get(), target);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activityReference.get().startActivity(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        });

        scanView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns to BootActivity with the FORCE_SHOW_QRCODE extra set to true, then
                // finishes the current activity.
                Intent i = new Intent(activityReference.get(), BootActivity.class);
                i.putExtra("FORCE_SHOW_QRCODE", true);
                activityReference.get().startActivity(i);
                activityReference.get().finish();
            }
        });


        soundView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A new dialog view is inflated on every tap, so its state comes from the audio
                // manager each time.
                final View soundControlView = LayoutInflater.from(activityReference.get()).inflate(R.layout.sound_control, null);
                AlertDialog.Builder dialog = new AlertDialog.Builder(activityReference.get());
                dialog.setView(soundControlView);

                SeekBar seekbar = soundControlView.findViewById(R.id.sound_control_seekbar);
                audioManager = (AudioManager) activityReference.get().getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // The seek bar spans 0 to the music stream's max volume and starts at the current
                // volume. The listener is attached afterwards, so this initial setProgress does
                // not write the volume back.
                seekbar.setMax(maxVolume);
                seekbar.setProgress(currentVolume);

                seekbar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                                // Every change, including each step of a drag, is applied at once.
                                // Flags 0 means no system volume UI and no sound.
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progressValue, 0);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                // Init the toggle force speaker
                if (OrpheoActionBar.this.activityReference.get().getResources().getBoolean(R.bool.visio_title_display_toggle_output_sound))  {

                    LinearLayout layout = soundControlView.findViewById(R.id.sound_control_toggle_layout);
                    layout.setVisibility(View.VISIBLE);
                    final TextView textToggle = soundControlView.findViewById(R.id.sound_control_toggle_text);
                    Button toggleButton = soundControlView.findViewById(R.id.sound_control_toggle_button);
                    toggleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OrpheoApplication application = (OrpheoApplication) activityReference.get().getApplicationContext();
                            application.toggleForceSpeaker();

                            if (application.isForceSpeakerEnabled()) {
                                textToggle.setText("Force Speaker : TRUE");
                            } else {
                                textToggle.setText("Force Speaker : FALSE");
                            }
                        }
                    });
                }

                // Not cancelable, so the dialog closes only through OK.
                dialog.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = dialog.create();
                alert.show();
            }
        });

        /*  CUSTOM THEME */

        if (ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color") != null)
        {
            // The theme property is an Object cast to int. When it is absent, the layout's own
            // background stays.
            int navbarBgColor = (int)ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color");
            rootCustomView.setBackgroundColor(navbarBgColor);
        }

        // Default tint comes from title_text, and the theme's nav-bar text colour overrides it.
        int tintColor = context.getResources().getColor(R.color.title_text);

        if (ThemeManager.getInstance().getProperty("theme_nav_bar_text_color") != null)
        {
            tintColor = (int)ThemeManager.getInstance().getProperty("theme_nav_bar_text_color");
        }

        // The title and every icon except the BLE icon share this tint; the BLE icon keeps its own
        // colours.
        titleView.setTextColor(tintColor);
        menuView.setColorFilter(tintColor);
        backView.setColorFilter(tintColor);
        homeView.setColorFilter(tintColor);
        scanView.setColorFilter(tintColor);
        searchView.setColorFilter(tintColor);
        soundView.setColorFilter(tintColor);
        menuPlusView.setColorFilter(tintColor);


        // Default view
        isTitleBarVisible = true;
        isMenuPlusVisible = false;
        isSoundVisible = false;
        isBleVisible = false;
        isSearchVisible = false;
        isBackVisible = false;
        isSoundVisible = activityReference.get().getResources().getBoolean(R.bool.title_display_sound_control);
        isHomeVisible = !activityReference.get().getResources().getBoolean(R.bool.menu_hide_home);
        isMenuVisible = activityReference.get().getResources().getBoolean(R.bool.menu_display_menu);
        updateTitleUi();


        /*
         * Update Ble status every three seconds, until the activity is destroyed
         */
        if (activityReference.get().getResources().getBoolean(R.bool.ble_display_icon_pb)	){

            final Timer t = new Timer();
            // The first run is immediate (delay 0), then every 3000 ms on the Timer's own thread.
            // View updates are posted through runOnUiThread.
            t.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Stops the timer once the activity is collected or destroyed.
                    if (activityReference.get() == null || activityReference.get().isDestroyed()) {
                        t.cancel();
                        return;
                    }

                    // Tapping the BLE icon shows a toast and asks the adapter to enable Bluetooth.
                    bleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(context, "Force enable bluetooth", Toast.LENGTH_SHORT).show();
                            BluetoothManager manager = (BluetoothManager) activityReference.get().getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter adapter = manager.getAdapter();
                            adapter.enable();
                        }
                    });
                    activityReference.get().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The icon is hidden first, then shown only in an error state. A
                            // disabled adapter takes priority over a scan time-out. With the
                            // adapter on and no time-out, the icon stays hidden.
                            displayBle(false);

                            // If bluetooth disable
                            BluetoothManager manager = (BluetoothManager) activityReference.get().getSystemService(Context.BLUETOOTH_SERVICE);
                            BluetoothAdapter adapter = manager.getAdapter();
                            if (adapter.isEnabled() == false ) {
                                displayBle(true);
                                bleView.setImageResource(R.drawable.title_ble_disabled);
                            }
                            // Else if time out
                            else if (BleTriggeringManager.getInstance().getBleScan() != null && BleTriggeringManager.getInstance().getBleScan().isServiceInTimeOut() ){
                                displayBle(true);
                                bleView.setImageResource(R.drawable.title_ble_timeout);
                            }
                        }
                    });
                }
            }, 0, 3000);
        }

        // Hide the home icon when the application menu already has a home action
        Application currentApplication = TourMLManager.getInstance().getCurrentApplication();
        // Runs after the defaults above, so it overrides the menu_hide_home setting.
        if (TourMLManager.getInstance().hasMenuAction(currentApplication, "HOME")) {
            displayHome(false);
        }

    }

    /**
     * Each setter replaces the listener the constructor installed on that view, since a view holds
     * one click listener at a time.
     */
    public void setOnClickHomeListener(View.OnClickListener event){
        this.homeView.setOnClickListener(event);
    }

    public void setOnClickSearchListener(View.OnClickListener event){
        this.searchView.setOnClickListener(event);
    }

    public void setOnClickBackListener(View.OnClickListener event) {
        this.backView.setOnClickListener(event);
    }

    public void setOnLongClickHomeListener(View.OnLongClickListener event){
        this.homeView.setOnLongClickListener(event);
    }

    public  void setOnClickMenuListener(View.OnClickListener event){
        this.menuView.setOnClickListener(event);
    }

    public  void setOnClickScanListener(View.OnClickListener event){
        this.scanView.setOnClickListener(event);
    }

    /**
     * Exposes the raw views. Visibility set through them is overwritten by the next updateTitleUi
     * call, which sets every icon from the flags.
     */
    public ImageView getBackImageView(){
        return backView;
    }

    public ImageView getSearchImageView(){
        return searchView;
    }

    public TextView getTitleTextView(){
        return titleView;
    }

    public ImageView getHomeImageView(){
        return this.homeView;
    }

    /**
     * Fires whatever listener homeView holds now, which can be the debug-mode password dialog
     * instead of navigation.
     */
    public void clickHome(){
        this.homeView.performClick();
    }

    protected void goBack() {
        this.backView.performClick();
    }



    public ActionBar getActionBar(){
        return this.actionbar;
    }

    /**
     * Writes the title text only; its padding is handled by updateTitleUi.
     */
    public void setTitle(String s){
        this.titleView.setText(s);
    }



    public void displayMenu(boolean isVisible){
        isMenuVisible = isVisible;
        updateTitleUi();
    }

    public void displayScan(boolean v){
        isScanVisible = v;
        updateTitleUi();
    }

    public void displayHome(boolean isVisible){
        isHomeVisible = isVisible;
        updateTitleUi();
    }

    public void displayTitleBar(boolean isVisible){
        isTitleBarVisible = isVisible;
        updateTitleUi();
    }

    public void displaySearch(boolean isVisible){

        isSearchVisible = isVisible;
        updateTitleUi();

    }

    public void displaySound(boolean isVisible){
        isSoundVisible = isVisible;
        updateTitleUi();
    }

    public void displayBack(boolean isVisible){
        isBackVisible = isVisible;
        updateTitleUi();
    }

    /**
     * Called by the BLE timer on the UI thread on every tick, and by callers.
     */
    public void displayBle(boolean isVisible){

        isBleVisible = isVisible;

        updateTitleUi();
    }


    public void displayMenuPlus(boolean isVisible){
        isMenuPlusVisible = isVisible;

        updateTitleUi();
    }

    /**
     * Counts visible icons on the left (menu, back, home) and right (search, sound, BLE, menu
     * plus, scan). Each icon is taken as a 48 dp slot.
     */
    public void updateTitleUi(){

        int countLeft = 0;
        if (isMenuVisible){
            countLeft++;
        }
        if (isBackVisible){
            countLeft++;
        }

        if (isHomeVisible){
            countLeft++;
        }

        int countRight = 0;
        if (isSearchVisible){
            countRight++;
        }
        if (isSoundVisible){
            countRight++;
        }
        if (isBleVisible){
            countRight++;
        }

        if (isMenuPlusVisible){
            countRight++;
        }

        if (isScanVisible){
            countRight++;
        }

        // Same padding on both sides keeps the title centered
        int maxSide = Math.max((int) (countLeft * ImageFactory.convertDpToPixel(activityReference.get(), 48)), (int) (countRight * ImageFactory.convertDpToPixel(activityReference.get(), 48)));
        titleView.setPadding(maxSide, 0, maxSide, 0);

        // GONE rather than INVISIBLE, so hidden icons take no space next to the title.
        homeView.setVisibility(isHomeVisible ? View.VISIBLE : View.GONE);
        searchView.setVisibility(isSearchVisible ? View.VISIBLE : View.GONE);
        backView.setVisibility(isBackVisible ? View.VISIBLE : View.GONE);
        menuView.setVisibility(isMenuVisible ? View.VISIBLE : View.GONE);
        scanView.setVisibility(isScanVisible ? View.VISIBLE : View.GONE);
        soundView.setVisibility(isSoundVisible ? View.VISIBLE : View.GONE);
        bleView.setVisibility(isBleVisible ? View.VISIBLE : View.GONE);
        menuPlusView.setVisibility(isMenuPlusVisible ? View.VISIBLE : View.GONE);

    }

    /**
     * Chooses the overflow actions for one stop. Favorites is offered when the application has a
     * FAVORITES menu or home action and the stop lacks poi_disable_favorites. Share is offered
     * when the tour or stop has a poi_share_image asset. With neither, the menu-plus icon is
     * hidden and no menu is built, so menuPlus is left as it was.
     */
    public void initMenuPlus(Application application, final Tour tour, final Stop stop) {

        boolean hasPoiActions = false;

        // Check if stop is compatible with favorites
        if ( (TourMLManager.getInstance().hasMenuAction(application, "FAVORITES") || TourMLManager.getInstance().hasHomeAction(application, "FAVORITES")) && TourMLManager.getInstance().isProperty(stop, "poi_disable_favorites") == false){
            // Initialize default drawables
            iconFavoritesAddTo = activityReference.get().getResources().getDrawable(R.drawable.menu_plus_favorite);
            String favoritesIconAddToAssetUri = ThemeManager.getInstance().getAssetUri("theme_favorites_icon_add_to");
            if (favoritesIconAddToAssetUri != null) {
                dataPersistence.getSourceByUri(favoritesIconAddToAssetUri, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB sourceDB) {
                        if (sourceDB == null) return;

                        TypedValue value = new TypedValue();
                        // The TypedValue tells createFromResourceStream that the file is at
                        // default density.
                        value.density = TypedValue.DENSITY_DEFAULT;
                        try {
                            // A missing file is logged and the bundled drawable stays in place.
                            FileInputStream fileInputStream = new FileInputStream(sourceDB.getFilePath());
                            iconFavoritesAddTo = Drawable.createFromResourceStream(null, value, fileInputStream, "icon");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            iconFavoritesRemoveFrom = activityReference.get().getResources().getDrawable(R.drawable.menu_plus_favorite_added);
            String favortiesIconRemoveFromSourceUri = ThemeManager.getInstance().getAssetUri("theme_favorites_icon_remove_from");
            if (favortiesIconRemoveFromSourceUri != null) {
                dataPersistence.getSourceByUri(favortiesIconRemoveFromSourceUri, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB sourceDB) {
                        if (sourceDB == null) return;

                        TypedValue value = new TypedValue();
                        value.density = TypedValue.DENSITY_DEFAULT;
                        try {
                            FileInputStream fileInputStream = new FileInputStream(sourceDB.getFilePath());
                            iconFavoritesRemoveFrom = Drawable.createFromResourceStream(null, value, fileInputStream, "icon");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            hasPoiActions = true;
        }

        Asset shareAsset = TourMLManager.getInstance().getAsset(tour, stop, "poi_share_image");
        if (shareAsset != null) {
            try {
                // The first source of the asset gives the share URI. An empty source list throws
                // into the catch below, so this call sets no URI.
                poiShareImageUri = shareAsset.getSourceList().get(0).getUri();
                iconShare = activityReference.get().getResources().getDrawable(R.drawable.menu_plus_share);

                String shareSourceUri = ThemeManager.getInstance().getAssetUri("theme_share_icon");
                if (shareSourceUri != null) {
                    dataPersistence.getSourceByUri(shareSourceUri, new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB sourceDB) {
                            if (sourceDB == null) return;

                            TypedValue value = new TypedValue();
                            value.density = TypedValue.DENSITY_DEFAULT;
                            try {
                                FileInputStream fileInputStream = new FileInputStream(sourceDB.getFilePath());
                                iconShare = Drawable.createFromResourceStream(null, value, fileInputStream, "icon");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Hides the icon when neither favorites nor share applies for this stop.
        if (hasPoiActions == false && poiShareImageUri == null) {
            displayMenuPlus(false);
        }
        else {
            displayMenuPlus(true);

            // The PopupMenu only inflates the menu resource into a Menu. Display goes through
            // MenuPopupHelper below, which can force icons to show.
            PopupMenu pm = new PopupMenu(activityReference.get(), menuPlusView);
            pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    final int itemId = item.getItemId();

                    // Items are routed by resource id; only share and favorites are handled.
                    if (itemId == R.id.item_share) {
                        Log.i("DEBUG", "item_share");


                        dataPersistence.getSourceByUri(poiShareImageUri, new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB sourceDB) {

                                if (sourceDB == null) return;

                                String path = sourceDB.getFilePath();

                                Intent intShare = new Intent(Intent.ACTION_SEND);
                                intShare.setType("image/*");
                                Uri uri = Uri.fromFile(new File(path));
                                intShare.putExtra(Intent.EXTRA_STREAM, uri);
                                intShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                activityReference.get().startActivity(Intent.createChooser(intShare, "Share ImageFactory!"));

                                Bundle params = new Bundle();
                                params.putString(FirebaseAnalytics.Param.ITEM_ID, stop.getGATitle());
                                params.putString(activityReference.get().getResources().getString(R.string.analytics_parameter_tour_locale), tour.getLang());
                                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, activityReference.get().getResources().getString(R.string.analytics_content_type_poi));

                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activityReference.get());
                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params);
                            }
                        });


                    } else if (itemId == R.id.item_favorites) {
                        Log.i("DEBUG", "item_favorites");

                        // Toggles membership, then relabels the item to the opposite action with
                        // the matching icon. Example: a stop already in favorites is removed, and
                        // the item then reads "add to favorites".
                        if (favoritePresenter.isStopAlreadyInFavorites(activityReference.get(), stop)) {
                            favoritePresenter.removeStopFromFavorites(activityReference.get(), tour, stop);
                            updateMenuItem(R.id.item_favorites, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_add_to_favorites"), iconFavoritesAddTo, true);
                        } else {
                            favoritePresenter.addStopToFavorites(activityReference.get(), tour, stop);
                            updateMenuItem(R.id.item_favorites, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_remove_from_favorites"), iconFavoritesRemoveFrom, true);
                        }

                    }

                    // Keep the popup menu from closing on item click
                    try {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                        item.setActionView(new View(activityReference.get()));
                        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionExpand(MenuItem item) {
                                return false;
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(MenuItem item) {
                                return false;
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });

            // Inflates mediacontroller_menu and keeps the Menu so updateMenuItem and the popup
            // helper both work on the same items.
            pm.inflate(R.menu.mediacontroller_menu);
            menuPlus = pm.getMenu();

            menuPlusView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new helper is built on each tap, anchored to the tapped icon. The cast
                    // relies on the support PopupMenu backing its menu with a MenuBuilder.
                    menuPopupHelper = new MenuPopupHelper(activityReference.get(), (MenuBuilder) menuPlus, v);

                    menuPopupHelper.setForceShowIcon(true);
                    menuPopupHelper.show();
                }
            });

            // Init favorite menu item (favorited or not)
            if (hasPoiActions) {
                if (favoritePresenter.isStopAlreadyInFavorites(activityReference.get(), stop)) {
                    updateMenuItem(R.id.item_favorites, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_remove_from_favorites"), iconFavoritesRemoveFrom, true);
                } else {
                    updateMenuItem(R.id.item_favorites, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_add_to_favorites"), iconFavoritesAddTo, true);
                }
            }
            else {
                // Without favorites the item is made invisible, so the label and icon passed here
                // are never seen.
                updateMenuItem(R.id.item_favorites, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_share"), iconFavoritesAddTo, false);
            }


            // Init share menu item (disabled if we have no share action)
            if (poiShareImageUri != null) {
                updateMenuItem(R.id.item_share, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_share"), iconShare, true);
            }
            else {
                // With no share URI the share item stays hidden.
                updateMenuItem(R.id.item_share, TranslationManager.getInstance().getTranslationForDefaultLocale(activityReference.get(), "menu_plus_share"), iconShare, false);
            }


        }
    }

    /**
     * Needs initMenuPlus to have filled menuPlus first. It spans the whole label with the
     * fonts/default.ttf typeface from assets, falling back to Typeface.DEFAULT if that asset
     * cannot be loaded, and then sets the icon and visibility. The font is loaded again on every
     * call.
     */
    private void updateMenuItem(final int itemId, String translatedText, Drawable icon, boolean visible) {

        MenuItem item = menuPlus.findItem(itemId);

        Typeface myTypeface = Typeface.DEFAULT;

        try {
            myTypeface = Typeface.createFromAsset(activityReference.get().getAssets(), "fonts/default.ttf");
        }
        catch (Exception ex) {

        }

        CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", myTypeface);

        SpannableStringBuilder spannableString = new SpannableStringBuilder(translatedText);
        spannableString.setSpan(typefaceSpan, 0, spannableString.length(), 0);

        item.setTitle(spannableString);
        item.setIcon(icon);
        item.setVisible(visible);
    }
}
