/*
 * Shows the current application's tours as pages of a vertical pager, after filtering them by
 * language, a resource skip list, ids passed in the intent and a hide flag. onCreate collects the
 * tours with getToursToDisplay, may open a single tour's details directly, then calls initUI,
 * which builds one ToursItemFragment per tour in loadFragments, ordered by the tour_index
 * property, and sizes the pages by orientation. The fragments list and the pager adapter are set
 * in initUI and reused by updateSizeViewPager and onConfigurationChanged, so those need initUI to
 * have run first. The background takes a theme colour and, through a persistence callback, a theme
 * image.
 */
package com.aldenor.orpheodroidui.tours;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class ToursActivity extends NavigationViewActivity {
	
	/**
	 * Created in onCreate and used only by loadFragments to fetch the theme background image file.
	 */
	private IDataPersistence dataPersistence;
	private ImageView background;
    /**
     * Tour pages in display order, filled by loadFragments and read for page sizing, paging and
     * configuration updates.
     */
    private List<Fragment> fragments;
	private ToursPagerAdapter mPagerAdapter;
	protected NavigationView	navigationView;


    //////////////////////
    // LIFE CYCLE METHODS
	//////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tours);

		// The title comes from the translations for the default locale, not from a layout string.
		mActionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "title_tours"));

		dataPersistence = new DataFilesPersistence(this);
		navigationView = initNavigationView(R.id.navigation_view, R.id.drawer_layout);
		String application_id = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(),
				"application_id");
		String[] default_server_uri = getResources().getStringArray(R.array.default_server_uris);
		// The scan action is shown when there is no translated application id, or it is empty, or
		// no default server URI is configured.
		if (application_id==null || application_id.length()==0 || default_server_uri.length == 0){
			mActionBar.displayScan(true);
		}
		
        // An empty array means no id filter, because getToursToDisplay filters by id only when the
        // array has entries.
        String[] tourIds = new String[]{};
        boolean tourIntentExists = getIntent() != null && getIntent().hasExtra("tours");
        if (tourIntentExists) {
            // getStringArrayExtra returns null when the extra is not a String array;
            // getToursToDisplay treats null the same as empty.
            tourIds = getIntent().getStringArrayExtra("tours");
        }
        List<TourRef> tours = getToursToDisplay(tourIds);
        // With exactly one tour and the flag set, the details screen is started and this activity
        // finishes, yet initUI below still runs and builds the pager.
        if (tours.size() == 1 && getResources().getBoolean(R.bool.tours_details_if_only_one)) {
            startTourDetailsActivity(tours.get(0));
        }
        initUI(tours);
	}


    protected void initUI(List<TourRef> tours) {
        this.background = (ImageView) findViewById(R.id.tours_background);

        // Null means the theme has no colour, so the layout's own background stays unless
        // loadFragments replaces it.
        Integer intColor = ThemeManager.getInstance().getProperty("theme_tour_bg_color");

        if (intColor != null) {
            // The bitmap is cleared so the colour shows. loadFragments runs afterwards and can
            // still set a theme image over it.
            background.setImageBitmap(null);
            background.setBackgroundColor(intColor);
        }

        /** Create the pages fragments and the adapter for the pager */
        loadFragments(tours);
        mPagerAdapter = new ToursPagerAdapter(getSupportFragmentManager(), fragments);

        VerticalToursViewPager mPagerVertical = (VerticalToursViewPager)findViewById(R.id.tours_pager_vertical); 
    	mPagerVertical.setAdapter(mPagerAdapter);
        // Swiping is turned off when there is one page or none.
        mPagerVertical.setPagingEnabled(fragments.size() > 1);

    	// The limit equals the page count, so every tour page is kept alive off screen.
    	mPagerVertical.setOffscreenPageLimit(fragments.size());

        updateSizeViewPager();
    }

    @Override
	protected void onResume() {
		super.onResume();
		Log.e("DEBUG", "onResume ToursActivity");
		// The screen is reported to Analytics on every resume, with the same string used as both
		// the screen name and the class override.
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		firebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_choose_tour),
				getResources().getString(R.string.analytics_screen_choose_tour));
	}

    /**
     * Change the page width based on the orientation
     */
    private void updateSizeViewPager() {
        Log.e("DEBUG", "updateSizeViewPager");
		// In landscape a lone tour fills the whole width (1f). Otherwise the width is the
		// tours_size_page_vertical integer read as a percent, so 40 gives 0.4f. Portrait uses
		// tours_size_page_horizontal the same way, whatever the tour count.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (fragments.size() == 1) {
                mPagerAdapter.setPageWidth(1f);
            } else {
                int verticalPercent = getResources().getInteger(R.integer.tours_size_page_vertical);
                mPagerAdapter.setPageWidth((float) verticalPercent / 100);
            }
        } else {
    		int mPagerHorizontalPercent = getResources().getInteger(R.integer.tours_size_page_horizontal);
            mPagerAdapter.setPageWidth((float) mPagerHorizontalPercent / 100);
        }
        mPagerAdapter.notifyDataSetChanged();
	}


    /**
     * Load UI with all the tours
     */
	private void loadFragments(List<TourRef> tours) {
       
       // background image
       if (ThemeManager.getInstance().getAssetUri("theme_tour_bg_image") != null) {
        	// The image is looked up by asset URI. The handler sets the bitmap only when a source
        	// is found and its file decodes; otherwise the colour or the layout background stays.
        	dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_tour_bg_image"), new PersistenceHandler() {

                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    // Update the background image if one is available
                    if (source != null) {
                        Bitmap bmp = ImageFactory.createBitmapFromFilePath(ToursActivity.this, source.getFilePath());
                        if (bmp != null) {
                           background.setImageBitmap(bmp);
                        } else {
                            Log.e("DEBUG", "bmp is null");

                        }
                    }
                }
            });
        }

		// Reused for each tour; every loop pass instantiates a new fragment.
		ToursItemFragment fragment;
        // Create a sorted map
        TreeMap<Integer, Fragment> sortedFragmentsMap = new TreeMap<>();

        // Create a view page for each tour
		for (TourRef tour : tours) {

            // The default key is the number of tours placed so far. A numeric "tour_index"
            // property overrides it, and a non-numeric value makes parseInt throw. If two tours
            // get the same key, the later one takes the next free key.
            Integer index = sortedFragmentsMap.size();

            Bundle  bundle = new Bundle();
            // Tour fields are passed to the page fragment as arguments under fixed TOUR_REF_ keys.
            bundle.putString("TOUR_REF_ID", tour.getId());
			bundle.putString("TOUR_REF_LAST_MODIFIED", tour.getLastModified());
			bundle.putString("TOUR_REF_TITLE", tour.getTitle());
			bundle.putString("TOUR_REF_IMAGE", tour.getImage());
			bundle.putString("TOUR_REF_DESCRIPTION", tour.getDescription());
			bundle.putString("TOUR_REF_IMAGE", tour.getImage());
			bundle.putString("TOUR_REF_PATH", tour.getPath());
			bundle.putString("TOUR_REF_PLAYSTORE_URL", TourMLManager.getInstance().getProperty(tour, "tour_playstore_url"));
			bundle.putString("TOUR_REF_GA_TITLE", tour.getGATitle());
				bundle.putString("TOUR_REF_GA_LOCALE", tour.getLang());

            if (tour.getPropertySet()!=null && tour.getPropertySet().getList()!=null) {
                for (Property property : tour.getPropertySet().getList()) {
                        if(property.getName().equals("tour_index")){
                            // A tour listed first but carrying tour_index "2" is keyed 2. If a
                            // tour has several tour_index properties, the last one wins.
                            index = Integer.parseInt(property.getProperty());
                        }
                    // Every property, tour_index included, is also copied into the bundle under
                    // its own name. A property named like a TOUR_REF_ key therefore overwrites
                    // that value, because it is written later.
                    bundle.putString(property.getName(), property.getProperty());
                }
            }

            // The fragment class name is read from a string resource.
            fragment = (ToursItemFragment) Fragment.instantiate(this, getResources().getString(R.string.fragment_tours_item));
            // Find the assetRef of the tour vignette
            if (tour.getAssetRefList() != null) {
                List<AssetRef> refs = tour.getAssetRefList();
                for (AssetRef assetRef : refs) {
                    // Usage is compared case-insensitively. When several refs are vignettes, the
                    // last one's id is the one kept.
                    if (assetRef.getUsage().equalsIgnoreCase("vignette"))
                        bundle.putString("TOUR_REF_VIGNETTE_ASSET_REF_ID", assetRef.getId());
                }
            }
            fragment.setArguments(bundle);
            fragment.setRetainInstance(true);
            while (sortedFragmentsMap.containsKey(index)) index++;
            sortedFragmentsMap.put(index, fragment);
		}
        // Convert sorted map to list of fragments
        fragments = new ArrayList<>();
        // A new list replaces the previous one on each call, in ascending key order.
        fragments.addAll(sortedFragmentsMap.values());
	}

    /**
     * Fetch the list of tours to display
     * @param toursInIntent array of tourIds sent by the intent
     * @return the list of tours to display
     */
    private List<TourRef> getToursToDisplay(String[] toursInIntent) {

        // Tours come from the current TourML application and keep its order; ordering for display
        // happens later in loadFragments.
        Application application = TourMLManager.getInstance().getCurrentApplication();
        String[] tours_skip_tours_ids_array = getResources().getStringArray(R.array.tours_skip_tour_ids);

        // Add the tour to the list of tour refs.
        List<TourRef> tours = new ArrayList<>();
        for (TourRef tourRef : application.getTourRefList()) {

            // Check if the language corresponds to the selected language or not.
            if (!tourRef.getLang().equals(((OrpheoApplication) getApplicationContext()).getLanguage().getLang()))
                continue;

            // Check if the tour should be displayed based on a list of ids to skip
            boolean skipTourByIdList = false;
            // The skip-list ids come from resources; null entries are ignored.
            for (String id : tours_skip_tours_ids_array) {
                if (id != null && id.equals(tourRef.getId())) {
                    skipTourByIdList = true;
                }
            }
            if (skipTourByIdList) {
                continue;
            }

            // Based on the intent extra, keep only the tours whose id matches one of the requested ids
            if (toursInIntent != null && toursInIntent.length > 0) {
                boolean matchTourToDisplay = false;
                for (String tourToDisplayId : toursInIntent) {
                    // The match is a substring test, so a requested id "abc" also keeps a tour
                    // whose id is "abc2".
                    if (tourToDisplayId != null && tourRef.getId().contains(tourToDisplayId)) {
                        matchTourToDisplay = true;
                    }
                }
                if (!matchTourToDisplay) {
                    continue;
                }
            }

            // Based on the flag on the tour ref, check if the tour should be displayed or not
            boolean displayTour = true;
            if (tourRef.getPropertySet() != null && tourRef.getPropertySet().getList() != null) {
                for (Property property : tourRef.getPropertySet().getList()) {
                    // A tour is hidden only when the value parses as true, ignoring case. Any
                    // other value keeps it visible. The check runs after the intent filter, so a
                    // hidden tour stays hidden even when the intent asks for it.
                    if (property.getName().equals("tour_hide_from_default_list") && Boolean.parseBoolean(property.getProperty())) {
                        displayTour = false;
                    }
                }
            }
            if (!displayTour) {
                continue;
            }

            tours.add(tourRef);
        }
        return tours;
    }

    /**
     * Start the tour detail activity (when only one tour to display)
     * @param tourRef the TourRef to display immediatly
     */
    private void startTourDetailsActivity(TourRef tourRef) {
        // finish only schedules this activity's destruction, so the tour activity is still started
        // from this context on the next line.
        this.finish();
        new TourPresenter().startTourActivity(this, tourRef.getId());
    }


    //////////////////////////
    // CONFIGURATION HANDLING
	//////////////////////////
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
        // This callback runs in place of recreation only for the changes the activity handles
        // itself, so page widths are recomputed here from the new orientation.
        updateSizeViewPager();
        // Manually update the state of every tour page
        for (Fragment fragment:fragments) {
            ((ToursItemFragment) fragment).updateCurrentTourState();
        }
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On a visioguide device with the power-button flag on, losing focus broadcasts
        // ACTION_CLOSE_SYSTEM_DIALOGS, which closes system dialogs such as the power menu that
        // took focus.
        if (VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_power_button)) {
            if(!hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }
}
