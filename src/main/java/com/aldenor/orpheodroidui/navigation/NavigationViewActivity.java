/*
 * Base activity that gives subclasses a themed navigation drawer and an OrpheoActionBar. onCreate
 * builds the action bar. When the launching intent names a saved tour, onCreate also loads that
 * tour so onDestroy can make it the current tour again. Subclasses call initNavigationView with
 * their drawer and navigation view ids after setting their layout and after super.onCreate, since
 * it needs the views and mActionBar. It locks or unlocks the drawer, fills the menu through a
 * factory class named in resources, and shows or hides the back and home buttons. isNavViewOpened
 * is updated both by the drawer callbacks and by the menu button.
 */
package com.aldenor.orpheodroidui.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;

public class NavigationViewActivity extends AppCompatActivity {

    /**
     * Intent extra holding the id of a saved tour, which is made current again when this activity
     * is destroyed.
     */
    public static final String EXTRA_RESTORE_TOUR_ID = "NavigationViewActivity.EXTRA_RESTORE_TOUR_ID";

    private NavigationView mNavView;
    private DrawerLayout mDrawerLayout;
    private boolean isNavViewOpened = false;
    protected OrpheoActionBar mActionBar;

    /**
     * Set from the persistence callback; stays null when the extra is absent or the tour is not
     * saved.
     */
    private Tour tourToRestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final IDataPersistence persistence = new DataFilesPersistence(this);
        Intent i = getIntent();
        String idTourRestore = i.getStringExtra(EXTRA_RESTORE_TOUR_ID);
        // A tour is loaded only if persistence reports it as saved.
        if (idTourRestore != null && persistence.isTourSaved(idTourRestore)){
            persistence.getTourById(idTourRestore, new PersistenceHandler() {
                @Override
                public void onSuccessLoadTour(Tour tour) {
                    tourToRestore = tour;
                }
            });
        }

        mActionBar = new OrpheoActionBar(this, this, getSupportActionBar());
        mActionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "app_name_title_bar"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Put back the tour that was current when this activity was opened
        if (tourToRestore != null){
            TourMLManager.getInstance().setCurrentTour(tourToRestore);
        }
    }

    protected NavigationView initNavigationView(int idNavigationView, int idDrawerLayoutView) {

        mDrawerLayout = (DrawerLayout) findViewById(idDrawerLayoutView);
        mNavView = (NavigationView) findViewById(idNavigationView);

        if (mDrawerLayout != null && mNavView != null) {

            // The drawer starts locked closed; it is unlocked below only when shouldShowMenu
            // allows a menu.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mNavView);

            // A null theme colour leaves the navigation view's default background.
            Integer color = ThemeManager.getInstance().getProperty("theme_menu_bg_color");
            if (color != null)
                mNavView.setBackgroundColor(color);

            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this,
                    mDrawerLayout,
                    R.string.menu_drawer_open,
                    R.string.menu_drawer_close) {

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // The options menu is rebuilt whenever any drawer opens or closes.
                    invalidateOptionsMenu();
                    // Other drawers in the same layout don't change isNavViewOpened.
                    if (drawerView.getId() == idNavigationView) {
                        isNavViewOpened = false;
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                    if (drawerView.getId() == idNavigationView) {
                        isNavViewOpened = true;
                    }
                }
            };

            mDrawerLayout.setDrawerListener(toggle);

            // The action bar's menu button toggles the drawer and flips the flag right away,
            // without waiting for the drawer callbacks.
            mActionBar.setOnClickMenuListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isNavViewOpened) {
                        isNavViewOpened = false;
                        mDrawerLayout.closeDrawer(mNavView);
                    } else {
                        isNavViewOpened = true;
                        mDrawerLayout.openDrawer(mNavView);
                    }
                }
            });

            // A menu shows when the application defines one or when the menu_display_menu resource
            // forces it. In the forced case the drawer is unlocked even though no entries are
            // added below.
            if (shouldShowMenu()) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mNavView);
                mActionBar.displayMenu(true);
            } else {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mNavView);
                mActionBar.displayMenu(false);
            }
            Application application = TourMLManager.getInstance().getCurrentApplication();
            if (TourMLManager.getInstance().hasMenu(application)) {
                // The configured class must be MenuFactory or a subclass with an accessible
                // no-argument constructor, because the instance is cast to MenuFactory. The caught
                // load errors are only printed, and the drawer is then left without entries.
                try {
                    // The menu factory class is configured in resources
                    MenuFactory menuFactory = (MenuFactory) Class.forName(getResources().getString(R.string.class_menu_factory)).newInstance();
                    menuFactory.createMenu(mNavView.getMenu(), this, mActionBar);
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The back button shows when other activities sit below this one in the task.
            if (!isTaskRoot()) {
                mActionBar.displayBack(true);
            } else {
                mActionBar.displayBack(false);
            }

            // Home shows exactly when the menu does not, so one of the two is always displayed.
            if (shouldShowHome()) {
                mActionBar.displayHome(true);
            } else {
                mActionBar.displayHome(false);
            }

        } else {
            // Returns null, with nothing configured, when either view id is missing from the
            // layout.
            return null;
        }

        return mNavView;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Applies only in visioguide mode with visio_disable_power_button set. When the window
        // loses focus, for example because a system dialog such as the power menu appears, it
        // broadcasts ACTION_CLOSE_SYSTEM_DIALOGS to dismiss that dialog.
        if (VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_power_button)) {

            if (!hasFocus) {

                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    public OrpheoActionBar getOrpheoActionBar() {
        return mActionBar;
    }

    private boolean shouldShowHome() {
        return !shouldShowMenu();
    }

    private boolean shouldShowMenu() {
        Application application = TourMLManager.getInstance().getCurrentApplication();
        boolean hasMenu = TourMLManager.getInstance().hasMenu(application);
        boolean forceDisplayMenu = getResources().getBoolean(R.bool.menu_display_menu);

        return (hasMenu || forceDisplayMenu);
    }
}
