/*
 * Shows the stops that follow the current stop (mStop) as an animated list. Choosing a List, Group
 * or List Item stop changes mStop in place and redraws the list, while any other stop is opened
 * through the menu activity callback and logged to Firebase Analytics. A back stack of visited
 * stops, plus the scroll position saved for each one, lets the action bar back button return to
 * the previous list. Background image and colours come from the stop's assets and properties
 * first, then from the theme.
 */
package com.aldenor.orpheodroidui.menu.fragments.list;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment which can display a list of <item> from Orpheo xml file.
 * Implements IMenuActionBar, for have the same behavior from ActionBar menu.
 * 
 */
public class StopListFragment extends MenuFragment implements IMenuActionBar {

	private ListView listView;
	private RelativeLayout mLayout;
	private ImageView mBackground;

	public List<Stop> stops;

	/**
	 * Path of list stops from the first list to the current one. fillList appends mStop when it is
	 * absent, and the back button removes the last entry.
	 */
	private List<Stop> backStackStops = new ArrayList<>();
	/**
	 * First visible row per stop, saved when leaving that stop's list and restored when fillList
	 * shows it again.
	 */
	private HashMap<Stop, Integer> backStackStopsPositionList = new HashMap<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// measure load time
		long debugStart = System.currentTimeMillis();

		View view = inflater.inflate(R.layout.stop_list, container, false);
		listView = (ListView) view.findViewById(R.id.list_listview);
		mLayout = (RelativeLayout) view.findViewById(R.id.list_layout);
		mBackground = (ImageView) view.findViewById(R.id.list_background_imageview);
		//set background image
		Asset asset = TourMLManager.getInstance().getAsset(mTour,mStop,"list_bg_image");
		if(asset != null){
			// The download callback may arrive off the UI thread, so the image view is changed
			// through runOnUiThread.
			DownloadManager.getInstance().downloadAsset(getActivity(), asset, dataPersistence, new DownloadAssetHandler() {
				@Override
				public void onDownloadedAsset(DownloadAsset downloadAsset) {
					Log.d("DEBUG","onDownloadedAsset listFragment");
					final Source vignetteSource = downloadAsset.getAsset().getSourceList().get(0);
					// Null once the user has left the list before the download ended.
					Activity activity = getActivity();
					if(vignetteSource != null && vignetteSource.getUri() != null && activity != null){
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.d("SLF-", "going to updateBackground image");
								updateBackgroundImage(vignetteSource.getUri());
							}
						});
					}
				}
			});
		}else{
			//try set theme background image
			if(ThemeManager.getInstance().getAssetUri("theme_list_bg_image") != null){
				updateBackgroundImage(ThemeManager.getInstance().getAssetUri("theme_list_bg_image"));
			}
		}

		//set background color
		Integer color = null;
		try{
			// The property must be a decimal ARGB int, for example "-16777216" for opaque black. A
			// missing value or "#000000" makes parseInt throw, which leaves color null so the
			// theme colour is used.
			color = Integer.parseInt(TourMLManager.getInstance().getProperty(mStop,"list_bg_color"));
		}catch (Exception e){
			e.printStackTrace();
		}
		if(color == null){
			Log.d("SLF-","background color null use them bg color");
			color = ThemeManager.getInstance().getProperty("theme_list_bg_color");
		}
		if(color != null){
			mBackground.setBackgroundColor(color);
		}


		// Set listView adapter
		if (mTour != null && mStop != null) {
			// fillList reads mStop and mTour directly, so it is only called when both are set.
			fillList();
		} else {
			if (mTour == null)
				Log.e("DEBUG", "mTour is null !!");
			if (mStop == null)
				Log.e("DEBUG", "mStop is null !! ");
			if (mStop != null && mStop.getAssetRefList() == null)
				Log.e("DEBUG", "mStop.getAssetRefList() is null !!");
		}

		long debugEnd = System.currentTimeMillis();
		long finalTime = debugEnd - debugStart;
		Log.e("DEBUG", "LOAD LIST TIME = " + finalTime + " ms");

		return view;
	}

	public void fillList(){
		Log.d("SLF-","in fill List");
		int defaultItemBgColor = getResources().getColor(R.color.list_item_bg);
		int defaultItemTextColor = getResources().getColor(R.color.list_item_text);
		// Runs on every redraw, including after a back press; the contains check keeps the stack
		// free of duplicates.
		if(!backStackStops.contains(mStop)){
			backStackStops.add(mStop);
		}
		int itemTextColor,itemBGColor;
		// Precedence, lowest first: resource colours, then the theme_list_item_* keys, then the
		// theme_listitem_* keys.
		if (ThemeManager.getInstance().getProperty("theme_list_item_text_color") != null) {
			itemTextColor = ThemeManager.getInstance().getProperty("theme_list_item_text_color");
		} else { // by default
			itemTextColor = defaultItemTextColor;
		}
		if (ThemeManager.getInstance().getProperty("theme_list_item_bg_color") != null) {
			itemBGColor = ThemeManager.getInstance().getProperty("theme_list_item_bg_color");
		} else { // by default
			itemBGColor = defaultItemBgColor;
		}
		// "listitem" theme keys override the "list_item" ones
		if (ThemeManager.getInstance().getProperty("theme_listitem_text_color") != null) {
			itemTextColor = ThemeManager.getInstance().getProperty("theme_listitem_text_color");
		}
		if (ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null) {
			itemBGColor = ThemeManager.getInstance().getProperty("theme_listitem_bg_color");
		}

		// check if keycode is in Property
		boolean displayKeycodeBeforeTitle = false;
		boolean sortByKeyCode = false;
		if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {

			for (Property prop : mStop.getPropertySet().getList()) {
				try {
					if (prop.getName().equalsIgnoreCase("list_display_keycode")) {
						displayKeycodeBeforeTitle = Boolean.parseBoolean(prop.getProperty());
					}
					if (prop.getName().equalsIgnoreCase("list_sort_by_keycode")) {
						sortByKeyCode = Boolean.parseBoolean(prop.getProperty());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The list is replaced on every call; sorting reorders this returned list in place.
		stops = TourMLManager.getInstance().getNextStops(mTour, mStop);
		if (sortByKeyCode) {
			stops = orderStopByCode(stops);
		}

		ListAdapter listAdapter = new ListAdapter(getActivity(), dataPersistence, mTour,
				stops, displayKeycodeBeforeTitle, itemBGColor, itemTextColor);
		listView.clearAnimation();

		// create animation
		AnimationSet set = new AnimationSet(true);
		// Each row slides in from one parent width to the right. With a delay of 0.5 of the 300 ms
		// duration, each row starts 150 ms after the one before it.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);

		animation.setDuration(300);
		set.addAnimation(animation);
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
		listView.setLayoutAnimation(controller);
		listView.setAdapter(listAdapter);
		// Only stops that were left by drilling into a child have a saved position; others open at
		// the top.
		if(backStackStopsPositionList.get(mStop) != null){
			listView.setSelection(backStackStopsPositionList.get(mStop));
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Stop stop = stops.get(position);

				if (stop.getView().equalsIgnoreCase("List") || stop.getView().equalsIgnoreCase("Group")||stop.getView().equalsIgnoreCase("List Item")) {
					//save scroll state
					backStackStopsPositionList.put(mStop,listView.getFirstVisiblePosition());
					mStop = stop;
					updateDataMenuFragment();
					fillList();

				} else {
					openStop(stop);
				}
			}
		});

		// Runs after mStop and the back stack change, so the title and back button match the new
		// list.
		updateActionBar();
	}

	protected void openStop(Stop stop) {
		// The activity callback opens the stop first; the select-POI event then records the tour
		// language, the stop's analytics title and the list screen as its origin.
		menuActivityCallback.openStop(mTour, stop);

		Bundle params = new Bundle();
		params.putString(getResources().getString(R.string.analytics_parameter_tour_locale),
				mTour.getLang());
		params.putString(getResources().getString(R.string.analytics_parameter_poi_title),
				stop.getGATitle());
		params.putString(getResources().getString(R.string.analytics_parameter_poi_opened_from),
				getResources().getString(R.string.analytics_screen_list));
		FirebaseAnalytics.getInstance(getActivity()).logEvent(
				getResources().getString(R.string.analytics_event_select_poi), params);
	}
	private void updateBackgroundImage(String uri){
		// Looks up the stored file for the URI and decodes it; if there is no record or no bitmap,
		// the current background stays.
		dataPersistence.getSourceByUri(uri,new PersistenceHandler(){

			@Override
			public void onSuccessLoadSource(SourceDB sourceDB) {
				if(sourceDB != null){
					Bitmap bmp = ImageFactory.createBitmapFromFilePath(getContext(),sourceDB.getFilePath());
					if(bmp != null){
						mBackground.setImageBitmap(bmp);
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		clear();
	}

	@Override
	public void refresh() {
		updateActionBar();
		if (isAdded()) {
			if (getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout) && mLayout != null) {
				// Posting with zero delay runs requestLayout after the current message on the
				// view's queue; this only happens when the resource flag asks for a forced redraw.
				mLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLayout.requestLayout();
					}
				}, 0);
			}
		}
	}

	@Override
	public void clear() {

	}

	@Override
	public void onResume() {
		super.onResume();

		FirebaseAnalytics.getInstance(getActivity()).setCurrentScreen(getActivity(),
				getResources().getString(R.string.analytics_screen_list),
				getResources().getString(R.string.analytics_screen_list));

		updateActionBar();

	}

	@Override
	public void updateActionBar() {

		// nothing to do without an Activity callback or when this fragment isn't shown
		if (menuActivityCallback == null || !menuActivityCallback.isCurrentFragment(this)) {
			return;
		}

		// update title
		OrpheoActionBar actionBar = menuActivityCallback.getOrpheoActionBar();

		TextView titleTv = actionBar.getTitleTextView();

		if (mStop != null && mStop.getTitle() != null) {
			if (displayKeycodeBeforeTitle && keycode != null) {
				titleTv.setText(keycode + " - " + mStop.getTitle());
			} else {
				titleTv.setText(mStop.getTitle());
			}
		}

		// update back
		if (backStackStops.size() <= 1) {
			if(!getActivity().isTaskRoot()){
				actionBar.displayBack(true);
				actionBar.setOnClickBackListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				});
			}else{
				actionBar.displayBack(false);
			}
		} else {
			actionBar.displayBack(true);
			actionBar.setOnClickBackListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//get back to previous stop;
					mStop = backStackStops.get(backStackStops.size()-2);
					backStackStops.remove(backStackStops.get(backStackStops.size()-1));
					updateDataMenuFragment();
					fillList();
				}

			});
		}
	}

	/**
	 * Order STOP list by key code
	 */
	private List<Stop> orderStopByCode(List<Stop> stops) {

		// Stops without a numeric keycode get -1 and sort before non-negative codes. Collections.sort
		// is stable, so equal codes keep the order from getNextStops.
		Collections.sort(stops, new Comparator<Stop>() {

			@Override
			public int compare(Stop lhs, Stop rhs) {
				// The first of keycode, poi_keycode or poi_code found is used, so codes "3", "1"
				// and "A1" sort as A1 (-1), 1, 3.
				int leftKeycode = getCode(lhs);
				int rightKeycode = getCode(rhs);

				// Compares explicitly instead of subtracting, so no int overflow can flip the
				// sign.
				if (leftKeycode == rightKeycode) {
					return 0;
				} else if (leftKeycode < rightKeycode) {
					return -1;
				} else {
					return 1;
				}

			}

			private Integer getCode(Stop stop) {
				String strCode = TourMLManager.getInstance().getProperty(stop,
						Arrays.asList("keycode", "poi_keycode", "poi_code"));

				if (strCode != null) {
					try {
						return Integer.parseInt(strCode);
					} catch (NumberFormatException e) {
						// a code with letters counts as no code
					}
				}
				return -1;
			}
		});
		return stops;
	}
}
