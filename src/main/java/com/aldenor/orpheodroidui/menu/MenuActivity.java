/*
 * Runs the main menu of the current tour. On create it reads the tour and turns each "Tab" stop
 * under the tab group stop into one pager page and one tab, keeping the pager and the tab host in
 * step. It opens stops in one of three ways: inside the map tab, as a popup fragment over the
 * pager, or as a separate stop activity. GPS, BLE and infrared triggers pass through
 * shouldTrigger, then vibrate, play a sound and either open the stop or ask first through a popup.
 * onCreate must build the fragments before the pager, because the adapter, the tab maps and the
 * position map all come from that fragment list.
 */
package com.aldenor.orpheodroidui.menu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.Mapbox;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.RootStopRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.keyboard.StopKeyboardFragment;
import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.StopMapFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.maplist.MapListFragment;
import com.aldenor.orpheodroidui.menu.fragments.news.StopNewsFragment;
import com.aldenor.orpheodroidui.menu.fragments.popup.StopPopupFragment;
import com.aldenor.orpheodroidui.menu.fragments.qrcode.StopQRCodeFragment;
import com.aldenor.orpheodroidui.menu.fragments.unknown.StopUnknownFragment;
import com.aldenor.orpheodroidui.menu.fragments.vuforia.StopVuforiaFragment;
import com.aldenor.orpheodroidui.menu.trigger.BleSDKTrigger;
import com.aldenor.orpheodroidui.menu.trigger.BleTrigger;
import com.aldenor.orpheodroidui.menu.trigger.GPSTrigger;
import com.aldenor.orpheodroidui.menu.trigger.InfraredTrigger;
import com.aldenor.orpheodroidui.menu.trigger.Trigger;
import com.aldenor.orpheodroidui.menu.trigger.TriggerActivity;
import com.aldenor.orpheodroidui.menu.trigger.TriggerPopup;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuActivity extends TriggerActivity implements IMenuActivity {
	
	/**
	 * Used by shouldTrigger and trigger to log why a trigger was skipped or fired.
	 */
	Logger LOG = LoggerFactory.getLogger(MenuActivity.class);
	
	// ---------------------
	// VARIABLES
	// ---------------------
	
	protected LinkedHashMap<ImageView,Bitmap[]> mTabImageViews;
	
	/**
	 * Index 0 of each array is the selected text color and index 1 the unselected one.
	 * mTabImageViews above works the same way, with the active bitmap at 0 and the inactive one at
	 * 1. Both maps keep insertion order, which matches the pager position, so onPageSelected finds
	 * a tab's entry by counting entries.
	 */
	protected LinkedHashMap<TextView,Integer[]> mTabTextViews;
	
	/** The pager adapter, which provides the pages to the view pager widget. */
	protected PagerAdapter mPagerAdapter;
	
	/** List containing the fragments to be used inside the pager */
	protected List<MenuFragment> mMenuFragments;
	
	/**
	 * Container that popup and keyboard fragments are added into, on top of the pager.
	 */
	protected RelativeLayout menuLayout;
	
	/** The data persistence. */
	protected IDataPersistence dataPersistence;
	
	/**
	 * Shown while the menu loads; initPager's posted runnable hides it once the adapter is set.
	 */
	protected ProgressBar mProgressBar;
	
	/** The position of the menu fragment by tab stop id. */
	protected HashMap<String, Integer> mPosMenuFragmentByStopUUID = new HashMap<>();
	
	/** The m pager. */
	protected MenuViewPager mPager;
	/**
	 * Tab tags are tab stop ids, and mPosMenuFragmentByStopUUID turns a tag back into a pager
	 * position.
	 */
	protected TabHost mTabMenuFragments;
	
	/** The current tour. */
	protected Tour mTour;
	
	/**
	 * Stack of fragments shown over the pager, newest last; closeLastPopUpFragment removes the
	 * last one. While it is not empty, isCurrentFragment returns false for every tab.
	 */
	protected List<Fragment> popUpVisibleFragments = new ArrayList<>();
	/**
	 * Set either by a "keyboard" tab in getTabFragment or by the first keyboard-view stop in
	 * initFragments. Once it is non-null, later keyboard stops are ignored.
	 */
	protected StopKeyboardFragment keyboardFragment;
	
	/**
	 * Drawer navigation view returned by initNavigationView for the drawer layout.
	 */
	protected NavigationView navigationView;
	
	/** The ids of the stops already played. */
	protected List<String> mStopsAlreadyPlayed = new ArrayList<>();

	
	/** The m current fragment. */
	protected MenuFragment mCurrentFragment;
	
	/**
	 * True between onResume and onPause. shouldTrigger reads it to skip background triggers, and
	 * openStop reads it to pick the map delay.
	 */
	protected boolean isActivityVisible = false;
	
	/**
	 * Stop last started as a separate activity or through infrared sync. shouldTrigger reads it to
	 * block triggers while a stop plays. It is cleared on resume and when a popup closes.
	 */
	protected Stop mCurrentStopPlaying = null;
	
	// Prevent the screen to be turned off.
	protected PowerManager.WakeLock mWakeLock;
	
	/**
	 * Finishes at once when there is no current tour. It also finishes, after the pager is set up,
	 * when no tab produced a fragment. Triggers are set up between fragments and pager, and the
	 * intro stop may open before the menu content shows.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		
		// navigation view
		navigationView = initNavigationView(R.id.navigation_view, R.id.drawer_layout);
		
		// Pop all entries of the back stack
		FragmentManager fm = getSupportFragmentManager();
		// Pops every back stack entry restored from an earlier instance, so no stale popup
		// fragment sits over the new pager.
		for(int i=0, count=fm.getBackStackEntryCount() ;i<count;i++){
			fm.popBackStackImmediate();
		}
		
		updateActionBar();
		
		menuLayout = (RelativeLayout)findViewById(R.id.menu_layout);
		mProgressBar = (ProgressBar) findViewById(R.id.menu_progressbar);
		mTabMenuFragments = (TabHost) findViewById(R.id.menu_tabhost);
		// setup() must run before tabs are added to a TabHost that is not hosted by a TabActivity.
		mTabMenuFragments.setup();
		mTabMenuFragments.getTabWidget().setDividerDrawable(null);
		
		mPager = (MenuViewPager) super.findViewById(R.id.menu_viewpager);
		dataPersistence = new DataFilesPersistence(this);
		
		// Pager and tabs stay hidden behind the progress bar until initPager's runnable sets the
		// adapter.
		mPager.setVisibility(View.GONE);
		mTabMenuFragments.setVisibility(View.GONE);
		
        // Grab current tour
		mTour = TourMLManager.getInstance().getCurrentTour();
		if(mTour == null){
			finish();
			return;
		}
		
		if(mTour.getTourMetaData() != null){
			mActionBar.setTitle(mTour.getTourMetaData().getTitle());
		}
		
		initFragments();
		
		initTriggers(mTour);
		
		initPager();
		
		// play introduction if any
		playIntro();
		
		if(getResources().getBoolean(R.bool.menu_force_orientation_unspecified)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		// The lock has no timeout. onDestroy releases it under the same resource flag.
		if(getResources().getBoolean(R.bool.visio_wake_lock)){
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
			mWakeLock.acquire();
		}
		
		// This check runs after initPager, so an empty tour still builds an empty adapter before
		// the activity finishes.
		if(mMenuFragments == null || mMenuFragments.size() == 0){
			finish();
		}
	}
	
	/**
	 * Clearing mCurrentStopPlaying on return means "a POI is playing" no longer blocks triggers.
	 * The crash reporter is registered on every resume, using the theme id when set and the string
	 * resource otherwise, and uploads crashes automatically.
	 */
	@Override
	public void onResume(){
		super.onResume();
		isActivityVisible = true;
		mCurrentStopPlaying = null;
		
		String appId = ThemeManager.getInstance().getPropertyString("theme_hockey_app_id_android");
		if(appId == null){
			appId = getResources().getString(R.string.hockeyapp_app_id);
		}
		CrashManager.register(getApplicationContext(), appId, new CrashManagerListener() {
			@Override
			public boolean shouldAutoUploadCrashes() {
				return true;
			}
		});
	}
	
	@Override
	public void onPause(){
		super.onPause();
		isActivityVisible = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("DEBUG","onDestroy MenuActivity");
		
		// The null check covers the early finish in onCreate, which happens before the lock is
		// acquired.
		if(getResources().getBoolean(R.bool.visio_wake_lock) && mWakeLock != null){
			mWakeLock.release();
		}
	}
	
	/**
	 * Asks before leaving. Only the positive button finishes; the negative button just lets the
	 * dialog close.
	 */
	@Override
	public void onBackPressed() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						finish();
				}
			}
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "menu_confirm_quit")).setPositiveButton(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "ui_ok"), dialogClickListener)
				.setNegativeButton(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "ui_cancel"), dialogClickListener).show();
	}
	
	/**
	 * Inits the pager.
	 */
	private void initPager() {
		// The adapter receives the same fragment list and position map that createTabView fills.
		mPagerAdapter = new MenuPagerAdapter(getSupportFragmentManager(), mMenuFragments, mPosMenuFragmentByStopUUID, this);
		
		final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrollStateChanged(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				Log.d("DEBUG", "onPageSelected " + position);
				
				// Keeps the tab highlight in step when the page changes by swipe or by
				// setCurrentItem.
				mTabMenuFragments.setCurrentTab(position);
				
				// The outgoing fragment is cleared before the incoming one is refreshed.
				if(mCurrentFragment!= null){
					mCurrentFragment.clear();
				}
				if(mMenuFragments != null && mMenuFragments.size() > 0){
					mCurrentFragment = mMenuFragments.get(position);
					mCurrentFragment.refresh();
					// Walks the map in insertion order, which is tab order. With three tabs and
					// position 1, the second icon gets its active bitmap [0] and the other two
					// their inactive bitmap [1].
					int i = 0;
					for (Map.Entry<ImageView, Bitmap[]> entry : mTabImageViews.entrySet()){
						ImageView imageView = entry.getKey();
						if(i==position) {
							imageView.setImageBitmap(entry.getValue()[0]);
						}
						else {
							imageView.setImageBitmap(entry.getValue()[1]);
						}
						i++;
					}
					
					// The same position count applied to title colors: the selected color [0] for
					// the current tab, [1] for the rest.
					i = 0;
					for (Map.Entry<TextView, Integer[]> entry : mTabTextViews.entrySet()){
						TextView textView = entry.getKey();
						if(i==position) {
							textView.setTextColor(entry.getValue()[0]);
						}
						else {
							textView.setTextColor(entry.getValue()[1]);
						}
						i++;
					}
				}
			}
		};
		
		mTabMenuFragments.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// A tab click moves the pager, and the pager listener then sets the same tab
				// again. TabHost ignores setCurrentTab on the tab that is already current, so this
				// does not loop.
				mPager.setCurrentItem(mPosMenuFragmentByStopUUID.get(tabId),true);
			}
		});
		
		mPager.setOnPageChangeListener(pageChangeListener);
		
		// By default the pager is disabled
		mPager.disablePager();
		// Keeps up to four pages on each side of the current one alive, so tab fragments keep
		// their state while the user switches tabs.
		mPager.setOffscreenPageLimit(4);
		
		// Show the content
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPager.setAdapter(mPagerAdapter);
				// Setting the adapter does not fire onPageSelected for the first page. Calling it
				// by hand sets mCurrentFragment and highlights tab 0.
				pageChangeListener.onPageSelected(0);
				mPager.setVisibility(View.VISIBLE);
				mTabMenuFragments.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Looks up the intro keycode in order of precedence: the theme property "theme_intro_poi",
	 * then "theme_intro_poi_open_once", then the tour metadata property, each later source
	 * replacing the earlier one. For example, a theme value of 5 and a tour value of 12 give 12.
	 * Only the tour property "tour_poi_introduction_open_once" sets playOnlyOnce.
	 */
	private void playIntro(){
		int keycode = -1;
		boolean playOnlyOnce = false;
		
		if(ThemeManager.getInstance().getProperty("theme_intro_poi") != null){
			keycode = ThemeManager.getInstance().getProperty("theme_intro_poi");
		}
		if(ThemeManager.getInstance().getProperty("theme_intro_poi_open_once") != null){
			keycode = ThemeManager.getInstance().getProperty("theme_intro_poi_open_once");
		}
		
		if(mTour.getTourMetaData() != null
				&& mTour.getTourMetaData().getPropertySet() != null
				&& mTour.getTourMetaData().getPropertySet().getList() != null) {
			for (Property property : mTour.getTourMetaData().getPropertySet().getList()) {
				if (property.getName().toLowerCase().equals("tour_poi_introduction_keycode")) {
					// A non-numeric value throws NumberFormatException, and nothing here catches
					// it.
					keycode = Integer.parseInt(property.getProperty());
				}
				if (property.getName().toLowerCase().equals("tour_poi_introduction_open_once") && property.getProperty().equalsIgnoreCase("true")) {
					playOnlyOnce = true;
				}
			}
		}
		
		// -1 means no source set a keycode, so no intro plays.
		if(keycode != -1){
			Stop intro = null;
			if(mTour.getStopList() != null) {
				for (Stop stop : mTour.getStopList()) {
					if(stop.getPropertySet() != null && stop.getPropertySet().getList() != null){
						for(Property property : stop.getPropertySet().getList()){
							// The break leaves only the property loop; the stop loop goes on. If
							// several stops share the keycode, the last one wins.
							if (property.getName().toLowerCase().equals("keycode") && Integer.parseInt(property.getProperty()) == keycode) {
								intro = stop;
								break;
							}
						}
					}
				}
			}
			
			if(intro != null){
				boolean display = true;

				// The map lives on the application, so "open once" holds across new instances of
				// this activity within the same process.
				if(playOnlyOnce && OrpheoApplication.mStopsIntroductionAlreadyPlayed.containsKey(intro.getId())){
					display = false;
				}
				if(display){
					OrpheoApplication.mStopsIntroductionAlreadyPlayed.put(intro.getId(),intro);
					this.openStop(mTour, intro);
				}
			}
		}
	}

	/**
	 * Inits the fragments.
	 */
	private void initFragments() {
		// Resets the tab lists and maps, then finds the root stop and the "tab_group" stop. If
		// several stops have that view, the last one wins.
		mTabImageViews = new LinkedHashMap<>();
		mTabTextViews = new LinkedHashMap<>();
		mMenuFragments = new ArrayList<>();
		mStopsAlreadyPlayed = new ArrayList<>();
		RootStopRef rootsRef = mTour.getTourMetaData().getRootStopRef();
		List<Stop> stops = mTour.getStopList();
		Stop rootStop = null;
		Stop tabs = null;
		if (stops != null) {
			for (Stop stop : stops) {
				if (stop.getId().equals(rootsRef.getId())) {
					rootStop = stop;
				}
				if (stop.getView().equals("tab_group")) {
					tabs = stop;
				}
			}
		}
		
		// Both errors are only shown as messages on the UI thread; the method carries on.
		if (rootStop == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					OrpheoApplication.displayMessage(MenuActivity.this, "Error", "Root stop is null");
				}
			});
		}
		if (tabs == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					OrpheoApplication.displayMessage(MenuActivity.this, "Error", "Tab Group stop is null");
				}
			});
		}
		
		// Each next stop of the tab group whose view is "Tab" becomes one tab, in the order
		// getNextStops returns. That order fixes the pager positions.
		List<Stop> stopsTabs = TourMLManager.getInstance().getNextStops(mTour, tabs);
		for (Stop stop : stopsTabs) {
			if (stop.getView().equalsIgnoreCase("Tab")) {
				initTab(stop);
			}
		}
		
		
		if (stops != null) {
			for (Stop stop : stops) {
				// The first keyboard-view stop turns the action bar home button into a toggle that
				// slides the keyboard fragment in over the pager. This block is skipped when a
				// keyboard tab already set keyboardFragment.
				if (stop.getView().equalsIgnoreCase("keyboard") && keyboardFragment == null) {
					keyboardFragment = new StopKeyboardFragment();
					mActionBar.getHomeImageView().setImageResource(R.drawable.title_keyboard);
					mActionBar.displayHome(true);
					mActionBar.setOnClickHomeListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stops the same fragment instance from being added twice.
							if(!popUpVisibleFragments.contains(keyboardFragment)){
								FragmentManager fragmentManager = getSupportFragmentManager();
								FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
								fragmentTransaction.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left);
								// The tag carries the stack size before the push, so popups get
								// distinct tags.
								fragmentTransaction.add(menuLayout.getId(), keyboardFragment, "popupFragment_" + popUpVisibleFragments.size() );
								fragmentTransaction.commit();
								popUpVisibleFragments.add(keyboardFragment);
								mActionBar.displayHome(false);
								// While the keyboard is open, back closes it. Back is then rebound
								// to finish the activity and the home button shows again.
								mActionBar.setOnClickBackListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											mActionBar.displayHome(true);
											mActionBar.setOnClickBackListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													finish();
												}
											});
											if(popUpVisibleFragments.contains(keyboardFragment)){
												popUpVisibleFragments.remove(keyboardFragment);
												FragmentManager fragmentManager = getSupportFragmentManager();
												FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
												fragmentTransaction.setCustomAnimations(R.anim.enter_from_left,R.anim.exit_to_right);
												fragmentTransaction.remove(keyboardFragment);
												fragmentTransaction.commit();
											}
										}
								});
							}
						}
					});
				}
			}
			
		}
		
		// With zero or one tab, only the tab strip is hidden; the pager still shows its single
		// page.
		if (mMenuFragments.size() <= 1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTabMenuFragments.getTabWidget().setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Uses only the first next stop of the tab stop as the tab's content. A tab with no next stop
	 * creates no page and no tab, so positions stay contiguous.
	 */
	private void initTab(Stop tabStop) {
		String tabType = TourMLManager.getInstance().getProperty(tabStop, "tab_type");

		List<Stop> contentOfTabs = TourMLManager.getInstance().getNextStops(mTour, tabStop);
		if (contentOfTabs != null && contentOfTabs.size() > 0) {
			Stop tabContent = contentOfTabs.get(0);
			MenuFragment fragment = getTabFragment(tabType, tabContent);
			createTabView(fragment, tabStop, getTabIconId(tabType));
			// When the list has exactly one entry and the resource flag is on, clicking the tab
			// opens that stop directly. The listener replaces TabWidget's own click handling for
			// that tab.
			if (TourMLManager.getInstance().getNextStops(mTour, tabContent).size() == 1 && fragment instanceof StopListFragment && getResources().getBoolean(R.bool.menu_list_directly_open_poi_if_only_one)) {
				// Read after createTabView has added the fragment, so it equals this tab's pager
				// position.
				final int currentIndex = mMenuFragments.size() - 1;
				mTabMenuFragments.getTabWidget().getChildTabViewAt(currentIndex).setOnClickListener(
					new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the list fragment's stops when clicked, not when the listener is
						// set up.
						openStop(mTour,((StopListFragment)mMenuFragments.get(currentIndex)).stops.get(0));
					}
				});
			}
		}
	}
	
	/**
	 * Maps tab_type case-insensitively to a built-in icon. Null and unknown types share the same
	 * fallback. The icon is used only when the tab stop has no thumbnail asset.
	 */
	private int getTabIconId(String tabType) {
		if (tabType == null) {
			return R.drawable.abc_btn_radio_to_on_mtrl_000;
		}
		else if (tabType.equalsIgnoreCase("map")||tabType.equalsIgnoreCase("mapbox")) {
			return R.drawable.tab_map_on;
		}
		else if (tabType.equalsIgnoreCase("list")) {
			return R.drawable.tab_list_on;
		}
		else if (tabType.equalsIgnoreCase("poi html") || tabType.equalsIgnoreCase("poi url")) {
			return R.drawable.tab_info_on;
		}
		else if (tabType.equalsIgnoreCase("keyboard")) {
			return R.drawable.tab_keyboard_on;
		}
		else if (tabType.equalsIgnoreCase("qrcode_view") || tabType.equalsIgnoreCase("qrcode")) {
			return R.drawable.tab_qrcode_on;
		}
		else if (tabType.equalsIgnoreCase("vuforia")) {
			return R.drawable.tab_vuforia_on;
		}
		return R.drawable.abc_btn_radio_to_on_mtrl_000;
	}

	/**
	 * Covers the same types as getTabIconId. Several class names come from string resources, so a
	 * build can swap fragment classes, as long as each extends MenuFragment for the final cast.
	 */
	private MenuFragment getTabFragment(String tabType, Stop tabContent) {
		Fragment fragment = null;
		if (tabType == null) {
			fragment = Fragment.instantiate(this, StopUnknownFragment.class.getName());
		}
		else if (tabType.equalsIgnoreCase("map")||tabType.equalsIgnoreCase("mapbox")) {
			// A Mapbox id on the content stop picks the Mapbox fragment. The SDK is set up on the
			// UI thread, with a theme token, when present, replacing the resource token.
			if(TourMLManager.getInstance().getProperty(tabContent, Arrays.asList("map_mapbox_ID", "mapbox_uuid")) != null) {
				runOnUiThread(new Runnable(){
						public void run() {
							String accessToken = getResources().getString(R.string.mapbox_access_token);
							if(ThemeManager.getInstance().getPropertyString("settings_mapbox_access_token") != null){
								accessToken = ThemeManager.getInstance().getPropertyString("settings_mapbox_access_token");
							}
							Log.e("DEBUG","mapbox accessToken set");
							Mapbox.getInstance(getApplicationContext(),accessToken);
						}
				});
				fragment = Fragment.instantiate(this, getResources().getString(R.string.fragment_mapbox));
			} else if(TourMLManager.getInstance().isProperty(tabContent, "map_open_list_on_map")) {
				fragment = Fragment.instantiate(this, getResources().getString(R.string.fragment_map_list));
			} else {
				fragment = Fragment.instantiate(this, getResources().getString(R.string.fragment_map));
			}
		}
		else if (tabType.equalsIgnoreCase("list")) {
			fragment = Fragment.instantiate(this, getResources().getString(R.string.fragment_list));
		}
		else if (tabType.equalsIgnoreCase("poi html") || tabType.equalsIgnoreCase("poi url")) {
			fragment = Fragment.instantiate(this, StopNewsFragment.class.getName());
		}
		else if (tabType.equalsIgnoreCase("keyboard")) {
			fragment = Fragment.instantiate(this, getResources().getString(R.string.fragment_keyboard));
			// Storing it here makes initFragments skip its action bar keyboard toggle.
			keyboardFragment = (StopKeyboardFragment)fragment;
		}
		else if (tabType.equalsIgnoreCase("qrcode_view") || tabType.equalsIgnoreCase("qrcode")) {
			fragment = Fragment.instantiate(this, getResources().getString(R.string.fragment_qrcode));
		}
		else if (tabType.equalsIgnoreCase("vuforia")) {
			fragment = Fragment.instantiate(this, StopVuforiaFragment.class.getName());
		} else {
			fragment = Fragment.instantiate(this, StopUnknownFragment.class.getName());
		}
		
		Bundle args = new Bundle();
		// Each tab fragment learns its content stop through the STOP_ID argument.
		args.putString("STOP_ID", tabContent.getId());
		fragment.setArguments(args);
		fragment.setRetainInstance(true);
		return (MenuFragment)fragment;
	}

	/**
	 * The fragment is added first, so mMenuFragments.size() - 1 is this tab's position, stored at
	 * the end under the tab stop id.
	 */
	private void createTabView(final MenuFragment tabContent, final Stop tabStop, int iconResId) {
		mMenuFragments.add(tabContent);

		final View view = LayoutInflater.from(this).inflate(R.layout.menu_tab, null);
		
		final TextView titleView = (TextView) view.findViewById(R.id.tabsText);
		
		final ImageView iconView = (ImageView) view.findViewById(R.id.tabsIcon);
		
		final AssetPresenter assetPresenter = new AssetPresenter();
		
		Integer cBgColor = null;
		if(ThemeManager.getInstance().getProperty("theme_tabs_bg_color") != null){
			cBgColor = ThemeManager.getInstance().getProperty("theme_tabs_bg_color");
		}
		
		Integer tColor = null;
		if(ThemeManager.getInstance().getProperty("theme_tabs_text_color") != null){
			tColor = ThemeManager.getInstance().getProperty("theme_tabs_text_color");
		}
		
		if(cBgColor != null){
			view.setBackgroundColor(cBgColor);
		}
		
		// The arrays are created empty. In the asset branch they stay null until the load
		// callbacks run, so a page selection before then sets a null bitmap.
		mTabImageViews.put(iconView,new Bitmap[2]);
		mTabTextViews.put(titleView, new Integer[2]);
		
		// The unselected color always comes from resources. The selected color is the theme text
		// color when set, otherwise the selected-color resource.
		mTabTextViews.get(titleView)[1] = getResources().getColor(R.color.tab_text);
		if(tColor != null) {
			mTabTextViews.get(titleView)[0] = tColor;
		} else {
			mTabTextViews.get(titleView)[0] = getResources().getColor(R.color.tab_text_selected);
		}

		// A "thumbnail" or "poi_thumbnail" asset on the tab stop takes precedence over the
		// built-in icon.
		Asset bitmapAsset = TourMLManager.getInstance().getAsset(mTour, tabStop, Arrays.asList("thumbnail", "poi_thumbnail"));
		if(bitmapAsset == null) {
			Bitmap image = BitmapFactory.decodeResource(getResources(), iconResId);
			
			// The built-in icon is tinted with the theme text color for the active state. The
			// inactive state is always its grayscale copy.
			if(tColor != null) {
				mTabImageViews.get(iconView)[0] = ImageFactory.toColorScale(image,tColor);
			} else {
				mTabImageViews.get(iconView)[0] = image;
			}
			mTabImageViews.get(iconView)[1] = ImageFactory.toGrayScale(image);
		}
		else {
			// The inactive image is the "tab_image_inactive" asset when present, otherwise a
			// grayscale copy of the loaded active image.
			assetPresenter.getBitmapFromAsset(MenuActivity.this, bitmapAsset, new AssetPresenter.IBitmapHandler() {
						@Override
						public void onBitmapLoaded(final Bitmap bitmap) {
							mTabImageViews.get(iconView)[0] = bitmap;
							Asset bitmapNoActiveAsset = TourMLManager.getInstance().getAsset(mTour, tabStop, Arrays.asList("tab_image_inactive"));
							if (bitmapNoActiveAsset != null) {
								assetPresenter.getBitmapFromAsset(MenuActivity.this, bitmapNoActiveAsset, new AssetPresenter.IBitmapHandler() {
									@Override
									public void onBitmapLoaded(final Bitmap bitmap) {
										mTabImageViews.get(iconView)[1] = bitmap;
									}
								});
							}
							else {
								mTabImageViews.get(iconView)[1] = ImageFactory.toGrayScale(bitmap);
							}
						}
					});
		}
		
		titleView.setText(tabStop.getTitle());
		if(tColor != null){
			titleView.setTextColor(tColor);
		}
		
		// The tag is the tab stop id, which onTabChanged uses for lookup. The content factory set
		// here is replaced on the next line by EmptyTabFactory, so the tab content area stays
		// blank and the pager shows the pages.
		TabHost.TabSpec tabSpec = mTabMenuFragments.newTabSpec(tabStop.getId())
				.setIndicator(view).setContent(new TabHost.TabContentFactory() {
					@Override
					public View createTabContent(String tag) {
						return view;
					}
		});
		
		tabSpec.setContent(new EmptyTabFactory());
		
		mTabMenuFragments.addTab(tabSpec);
		mPosMenuFragmentByStopUUID.put(tabStop.getId(), mMenuFragments.size() - 1);
	}
	
	
	/**
	 * Update actionbar.
	 */
	@Override
	public void updateActionBar() {
		// The menu is the top screen, so the back button is hidden.
		mActionBar.displayBack(false);
	}

	/**
	 * Compares tags with the fragment at the pager's current position, and returns false whenever
	 * a popup is shown. Any exception, such as an out-of-range position or a null tag, also gives
	 * false.
	 */
	@Override
	public boolean isCurrentFragment(Fragment fragment) {
		try {
			Fragment fragmentCurrent = mMenuFragments.get(mPager.getCurrentItem());
			
			if (fragment == null || fragmentCurrent == null) {
				return false;
			}
			else {
				return fragment.getTag().equals(fragmentCurrent.getTag()) && popUpVisibleFragments.size() == 0;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public boolean openStop(int keycode) {
		// The stop is looked up by keycode; when none matches, the method returns false without
		// opening anything.
		Stop stop = TourMLManager.getInstance().getStopByKeycode(mTour, keycode);
		if(stop!=null){
			return openStop(this.mTour, stop);
		}else{
			return false;
		}
	}
	
	/**
	 * Linear search over the tour's stops; the first id match is opened.
	 */
	public boolean openStop(String id) {
		
		for(Stop stop : mTour.getStopList()){
			if(stop.getId().equals(id)){
				return openStop(this.mTour, stop);
				
			}
		}
		
		return false;
	}
	
	@Override
	public boolean openStop(String tour_id, String id) {
		// Uses contains, not equals, so any substring of the current tour id is accepted. For
		// example, a tour id "abc-12" accepts "abc".
		if(mTour.getId().contains(tour_id)){
			for(Stop stop : mTour.getStopList()){
				if(stop.getId().equals(id)){
					return openStop(this.mTour, stop);
				}
			}
		} else {
			OrpheoApplication.displayMessage(this, "Error","Can't open stop from another tour");
		}
		return false;
	}
	
	@Override
	public boolean openStop(Tour tour, Stop stop) {
		if(stop == null){
			return false;
		}
		
		String keycode_string = TourMLManager.getInstance().getProperty(stop,"keycode");
		String udp_cmd_value = TourMLManager.getInstance().getProperty(stop,"udp_cmd");
		
		int keycode = -1;
		if(keycode_string != null){
			// A missing or non-numeric keycode leaves -1.
			try {
				keycode = Integer.parseInt(keycode_string);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		String skip_upper_keycode = TourMLManager.getInstance().getProperty(TourMLManager.getInstance().getCurrentTour(),"tour_gps_chaining_triggering_skip_upper_keycodes");
		
		boolean skip = false;
		// With a threshold of 100, keycode 150 is skipped and the maximum stays unchanged. Keycode
		// 40 sets the maximum to max(40, previous). A stop without a keycode uses -1, which cannot
		// raise a maximum that is already 0 or above. A non-numeric threshold throws here.
		if(skip_upper_keycode != null && keycode > Integer.parseInt(skip_upper_keycode)){
			skip = true;
		}
		
		if(!skip){
			OrpheoApplication.maxKeycodeChainedPlayed = Math.max(keycode,OrpheoApplication.maxKeycodeChainedPlayed);
		}
		
		Log.d("DEBUG", "openStop " + stop.getTitle());
		
		mStopsAlreadyPlayed.add(stop.getId());
		// UDP is sent only when both resource flags are on. The value falls back to the keycode as
		// text, so keycode 7 sends "7".
		if(getResources().getBoolean(R.bool.neo_udp_triggering) && getResources().getBoolean(R.bool.neo_udp_triggering_is_master)){
			if(udp_cmd_value == null && keycode !=-1){
				udp_cmd_value =""+keycode;
			}
			if(udp_cmd_value != null){
				try{
					SendValueByUDP asyncTask = new SendValueByUDP(this,udp_cmd_value);
					// On API 11 and later, executeOnExecutor runs the task on the parallel thread
					// pool; older versions use execute.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{});
					} else {
						asyncTask.execute(new String[]{});
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		// A map stop opens no activity. A broadcast asks any stop activity to finish, then the
		// first StopMapFragment gets the tour and stop ids and the pager switches to its position.
		// The switch waits 500 ms when this activity is not visible and runs at once otherwise.
		if (stop.getView().equalsIgnoreCase("Map")) {
			final FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
			int i=0;
			for (final Fragment fragment : mMenuFragments) {
				if (fragment instanceof StopMapFragment) {
					final StopMapFragment fragmentMap = (StopMapFragment)fragment;
					// Ask the stop activity to stop its media
					Intent iStopActivity = new Intent(StopActivity.BROADCAST_ACTION_STOP);
					iStopActivity.putExtra(StopActivity.BROADCAST_ACTION_STOP_FINISH,true);
					sendBroadcast(iStopActivity);
					int delay = 0;
					if(!isActivityVisible){
						delay = 500;
					}
					final int pos = i;
					new Handler().postDelayed(new Runnable(){
						public void run() {
							// Detach and attach happen in one transaction, and the new ids are
							// merged into the fragment's existing argument bundle.
							fragTransaction.detach(fragmentMap);
							Bundle args = new Bundle();
							args.putString("TOUR_ID",tour.getId());
							args.putString("STOP_ID",stop.getId());
							fragmentMap.getArguments().putAll(args);
							fragmentMap.setRetainInstance(true);
							fragTransaction.attach(fragmentMap);
							try {
								// commit can throw IllegalStateException after the state is saved;
								// the exception is caught and printed, and the pager still
								// switches.
								fragTransaction.commit();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							mPager.setCurrentItem(pos);
							mTabMenuFragments.setCurrentTab(pos);
						}
					},delay);
					// Only the first map fragment is used.
					break;
				}
				i++;
			}
			// Returns true even when no tab holds a map fragment.
			return true;
		}
		else if (stop.getView().equalsIgnoreCase("Popup")) {
			// Shown over the pager as the keypad popup is; its close button calls closeLastPopUpFragment.
			StopPopupFragment popupFragment = new StopPopupFragment();
			// The popup fragment learns its stop through the STOP_ID argument.
			Bundle args = new Bundle();
			args.putString("STOP_ID", stop.getId());
			popupFragment.setArguments(args);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// Tagged with the stack size before the push, matching the keyboard popup tags.
			fragmentTransaction.add(menuLayout.getId(), popupFragment, "popupFragment_" + popUpVisibleFragments.size());
			fragmentTransaction.commit();
			popUpVisibleFragments.add(popupFragment);
			return true;
		}
		else {
			// A null intent means the view type is unsupported: a toast names it and the method
			// returns false. On success the stop counts as playing and its id goes into the
			// application-wide set that "tour_trigger_only_once" checks.
			Intent stopActivity = StopIntentFactory.createStopActivityIntent(this, stop);
			if (stopActivity != null) {
				startActivity(stopActivity);
				mCurrentStopPlaying = stop;
				OrpheoApplication.mStopIdsAlreadyPlayed.add(stop.getId());
				return true;
			}
			else {
				Toast.makeText(this, "Unknown Stop \"" + stop.getView() + "\"", Toast.LENGTH_LONG).show();
				return false;
			}
		}
	}

	@Override
	public void closeLastPopUpFragment() {
		try {
			mPager.setCurrentItem(mPager.getCurrentItem());
			
			Fragment fragmentCurrent = popUpVisibleFragments.get(popUpVisibleFragments.size() -1);
			
			if (fragmentCurrent != null) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.remove(fragmentCurrent);
				ft.commit();
				popUpVisibleFragments.remove(fragmentCurrent);
			}
			
			MenuFragment fragmentCurrentTab = mMenuFragments.get(mPager.getCurrentItem());
			
			if (fragmentCurrentTab != null) {
				fragmentCurrentTab.refresh();
			}
			
			mCurrentStopPlaying = null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public List<String> getStopsAlreadyPlayed(){
		// Returns the live list, not a copy; openStop appends to it.
		return mStopsAlreadyPlayed;
	}
	
	@Override
	protected void triggerGPS(GPSTrigger gpsTrigger) {
		if (!shouldTrigger(gpsTrigger)) {
			return;
		}
		trigger(gpsTrigger);
	}
	
	@Override
	protected void triggerBle(BleTrigger bleTrigger) {
		if (!shouldTrigger(bleTrigger)) {
			return;
		}
		// Zeroes the trigger's RSSI counters before firing.
		bleTrigger.rssiOutCountStack = 0;
		bleTrigger.rssiInCountStack = 0;
		trigger(bleTrigger);
	}

	@Override
	public void triggerBleSDK(BleSDKTrigger bleTrigger) {
		if(!shouldTrigger(bleTrigger)){
			return;
		}
		
		if(bleTrigger.triggerAction != null && bleTrigger.triggerAction.equals("LEAVING_AREA")){
			return;
		}
		
		boolean isConsumed = false;
		
		for (MenuFragment fragment : mMenuFragments){
			if(fragment instanceof MapListFragment){
				isConsumed = ((MapListFragment)fragment).consumeTrigger(bleTrigger.triggerId);
			}
		}
		
		if(!isConsumed){
			trigger(bleTrigger);
		}
	}
	
	@Override
	protected void triggerInfrared(final InfraredTrigger infraredTrigger) {
		if (!shouldTrigger(infraredTrigger)) {
			return;
		}else{
			if(infraredTrigger.timecode != 0 && infraredTrigger.timestamp != 0 && !TourMLManager.getInstance().isProperty(mTour,"tour_triggering_instead_of_synchro")) {
				
				// The synced stop counts as playing and raises the chained keycode maximum, as
				// openStop does.
				mCurrentStopPlaying = infraredTrigger.stop;
				OrpheoApplication.maxKeycodeChainedPlayed = Math.max(infraredTrigger.keycode,OrpheoApplication.maxKeycodeChainedPlayed);
				
				if (infraredTrigger.stop.getView().equalsIgnoreCase("Poi AUDIO")) {
					final Intent intent = new Intent(this, StopAudioActivity.class);
					// CLEAR_TOP brings an existing player activity to the front with the new
					// extras instead of stacking a second one.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("stop", infraredTrigger.stop.getId());
					intent.putExtra("timecode", infraredTrigger.timecode);
					intent.putExtra("timestamp", infraredTrigger.timestamp);
					startActivity(intent);
				}
				else if (infraredTrigger.stop.getView().equalsIgnoreCase("Poi VIDEO")) {
					final Intent intent = new Intent(this, StopVideoActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("stop", infraredTrigger.stop.getId());
					intent.putExtra("timecode", infraredTrigger.timecode);
					intent.putExtra("timestamp", infraredTrigger.timestamp);
					startActivity(intent);
				} else {
					Log.e("DEBUG","ERROR SYNCHRO TRIGGER, UNKNOWN TYPE");
				}
			} else {
				trigger(infraredTrigger);
			}
		}
	}
	
	@Override
	protected void triggerInfraredStop(int keycode){
		if(mCurrentStopPlaying != null){
			try {
				if(Integer.parseInt(TourMLManager.getInstance().getProperty(mCurrentStopPlaying,"keycode_ir")) == keycode || keycode ==65535){
					Intent iStopActivity = new Intent(StopActivity.BROADCAST_ACTION_STOP);
					iStopActivity.putExtra(StopActivity.BROADCAST_ACTION_STOP_FINISH,true);
					sendBroadcast(iStopActivity);
				}
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Checks whether a trigger should be fired.
	 *
	 * @param trigger the trigger
	 */
	protected boolean shouldTrigger(Trigger trigger) {
		
		// Unless the resource flag allows it, a trigger without a stop is rejected first.
		if(!getResources().getBoolean(R.bool.trigger_even_if_stop_null)){
			if (trigger.stop == null) {
				return false;
			}
		}
		
		// "Poi ALARM" stops return true before every later check, including background, only-once,
		// playing and QR code tab.
		if(trigger !=null && trigger.stop != null && trigger.stop.getView().equalsIgnoreCase("Poi ALARM")){
			return true;
		}
		
		// When the activity is in the background, triggers are dropped unless the resource flag
		// allows them; a debug toast explains why when trigger_debug is on.
		if (!isActivityVisible && !getResources().getBoolean(R.bool.trigger_even_in_background)) {
			if (trigger.stop!=null) {
				if(getResources().getBoolean(R.bool.trigger_debug)) {
					OrpheoApplication.showToast(getApplicationContext(), "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_in_background = false");
				}
				LOG.info("Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_in_background = false");
			}else{
				if(getResources().getBoolean(R.bool.trigger_debug)){
					OrpheoApplication.showToast(getApplicationContext(), "Ble triggering : Unknown Stop" + " -> skip because trigger_even_in_background = false");
				}
				LOG.info("Ble triggering : Unknown Stop" + " -> skip because trigger_even_in_background = false");
			}
			return false;
		}
		
		if(trigger.stop != null) {
			// The played-id set is filled by openStop's activity branch, so map and popup stops
			// never count as already triggered.
			if (TourMLManager.getInstance().isProperty(mTour, "tour_trigger_only_once") && OrpheoApplication.mStopIdsAlreadyPlayed.contains(trigger.stop.getId())) {
				if (getResources().getBoolean(R.bool.trigger_debug)) {
					OrpheoApplication.showToast(getApplicationContext(), "Ble triggering : " + trigger.stop.getTitle() + " -> skip because already triggered");
				}
				LOG.info("Ble triggering : " + trigger.stop.getTitle() + " -> skip because already triggered");
				return false;
			}
			
			// While a stop plays, three checks run in order. A tour property that is present and
			// false blocks. The resource flag being false blocks, even when the tour property is
			// true. A trigger for the same stop blocks.
			if(mCurrentStopPlaying != null) {
				if(TourMLManager.getInstance().getProperty(mTour, "tour_trigger_even_if_a_poi_is_playing") != null){
					if (!TourMLManager.getInstance().isProperty(mTour, "tour_trigger_even_if_a_poi_is_playing")) {
						if (getResources().getBoolean(R.bool.trigger_debug)) {
							OrpheoApplication.showToast(getApplicationContext(), "Ble triggering : " + trigger.stop.getTitle() + " -> skip because tour_trigger_even_if_a_poi_is_playing = false");
						}
						LOG.info("Ble triggering : " + trigger.stop.getTitle() + " -> skip because tour_trigger_even_if_a_poi_is_playing = false");
						return false;
					}
				}
				if (!getResources().getBoolean(R.bool.trigger_even_if_a_poi_is_playing)) {
					if (getResources().getBoolean(R.bool.trigger_debug)) {
						OrpheoApplication.showToast(getApplicationContext(), "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_if_a_poi_is_playing = false");
					}
					LOG.info("Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_even_if_a_poi_is_playing = false");
					return false;
				}
				if(mCurrentStopPlaying.getId().equals(trigger.stop.getId())){
					if (getResources().getBoolean(R.bool.trigger_debug)) {
						OrpheoApplication.showToast(getApplicationContext(), "Ble triggering : " + trigger.stop.getTitle() + " -> skip because same poi is playing");
					}
					LOG.info("Ble triggering : " + trigger.stop.getTitle() + " -> skip because same poi is playing");
					return false;
				}
			}
		}
		
		// On the QR code tab, triggers can be turned off by a resource flag.
		if(getResources().getBoolean(R.bool.trigger_disabled_on_qrcode_tab)){
			if (mCurrentFragment instanceof StopQRCodeFragment) {
				if(getResources().getBoolean(R.bool.trigger_debug)) {
					OrpheoApplication.showToast(getApplicationContext(), "Ble triggering : " + trigger.stop.getTitle() + " -> skip because trigger_disabled_on_qrcode_tab = true");
				}
				return false;
			}
		}
		return true;
	}
	
	@SuppressLint("MissingPermission")
	protected void trigger(final Trigger trigger) {
		String stopTitle = null;
		if(trigger.stop != null){
			stopTitle = trigger.stop.getTitle();
		}
		LOG.info("New Trigger : " + stopTitle + " - ["+trigger.keycode+"]");
		trigger.isAlreadyTriggered = true;
		
		try {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			
			long[] pattern = { 0,
					1000,
					500};
			
			// -1: do not repeat the pattern
			vibrator.vibrate(pattern, -1);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		Source source = TourMLManager.getInstance().getSource(mTour,trigger.stop, "poi_triggering_audio");
		if(source != null){
			// The source's local file path arrives through the persistence callback. prepare() is
			// synchronous, and each sound gets its own player.
			this.dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					String path = source.getFilePath();
					try {
						MediaPlayer mediaPlayer = new MediaPlayer();
						// Its native resources go once the sound has played.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						mediaPlayer.setDataSource(path);
						mediaPlayer.prepare();
						mediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			try {
				// Without a custom source, the system default notification sound plays; any
				// failure is caught so the stop still opens.
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
				r.play();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// The popup lets the user confirm before the stop opens; otherwise the stop opens at once.
		if(getResources().getBoolean(R.bool.trigger_display_popup)) {
			displayTriggerPopup(trigger.stop);
		}else{
			openStop(mTour,trigger.stop);
		}
	}
	
	@Override
	public void displayTriggerPopup(final Stop stop){
		Intent iStopActivity = new Intent(StopActivity.BROADCAST_ACTION_STOP);
		iStopActivity.putExtra(StopActivity.BROADCAST_ACTION_STOP_PAUSE, true);
		sendBroadcast(iStopActivity);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new TriggerPopup(MenuActivity.this).show(mTour, stop, new Popup.IPopupButtonListener() {
					@Override
					public void onOk() {
						Intent iStopActivity = new Intent(StopActivity.BROADCAST_ACTION_STOP);
						iStopActivity.putExtra(StopActivity.BROADCAST_ACTION_STOP_FINISH, true);
						sendBroadcast(iStopActivity);
						
						openStop(mTour,stop);
					}
					@Override
					public void onCancel() {
						Intent iStopActivity = new Intent(StopActivity.BROADCAST_ACTION_STOP);
						iStopActivity.putExtra(StopActivity.BROADCAST_ACTION_STOP_RESUME, true);
						sendBroadcast(iStopActivity);
					}
				});
			}
		});
	}
	
	/**
	 * Gives every tab a blank content view, so the tab host shows only indicators and the pager
	 * supplies the pages.
	 */
	private class EmptyTabFactory implements TabHost.TabContentFactory {
		public View createTabContent(String tag) {
			return new View(MenuActivity.this);
		}
	}

	/**
	 * Returns the inherited GPS trigger list itself.
	 */
	public List<GPSTrigger> getGPSTriggers() {
		return mGPSTriggers;
	}
}
