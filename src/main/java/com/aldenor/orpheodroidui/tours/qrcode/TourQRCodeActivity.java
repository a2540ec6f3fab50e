/*
 * Sets up the tour QR-code scanner screen: it sets the layout and translated title, then, on first
 * creation only, adds a retained scanner fragment to the qrcode_layout container. Any
 * "tour_qrcode" extra from the launching intent is passed on as the fragment's argument. The
 * activity implements the menu callback so the scanner fragment can attach to it, but stop-related
 * calls do nothing here.
 */
package com.aldenor.orpheodroidui.tours.qrcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActivityCallback;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;

import java.util.ArrayList;
import java.util.List;

public class TourQRCodeActivity extends NavigationViewActivity implements IMenuActivityCallback {

    /**
     * Name of the private SharedPreferences file where TourQRCodeFragment stores each unlocked
     * tour id mapped to the code that was scanned for it.
     */
    public static String SHARED_PREF_FILE_TOUR_QRCODE = "shared_pref_file_tour_qrcode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qrcode_layout);
        mActionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "title_qrcode"));

        LinearLayout layout = findViewById(R.id.qrcode_layout);
        // A recreated activity (e.g. after a rotation) gets its retained scanner back.
        if (savedInstanceState != null) return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The fragment class name comes from a string resource, and Fragment.instantiate creates
        // that class by reflection.
        Fragment qrcodeFragment = Fragment.instantiate(this, getResources().getString(R.string.fragment_tours_qrcode));
        Bundle bundle = new Bundle();
        // When extras exist but hold no "tour_qrcode", putString stores a null under the key, so
        // the fragment still sees the key and compares scans against null.
        if(getIntent() != null &&
                getIntent().getExtras() != null) {
            String qrCodeUnlock = getIntent().getExtras().getString("tour_qrcode");
            bundle.putString("tour_qrcode", qrCodeUnlock);
        }
        qrcodeFragment.setArguments(bundle);
        // Retaining the instance keeps the scanner alive across configuration changes, which is
        // why the early return above does not need to add it again.
        qrcodeFragment.setRetainInstance(true);
        // getTag() is read before the fragment is added, when no tag has been set on it yet.
        transaction.add(layout.getId(), qrcodeFragment, "TourQRCodeFragment" + qrcodeFragment.getTag());
        transaction.commit();
    }

    /*
     * IMenuActivityCallback: the scanner fragment attaches to this activity. Its scans unlock
     * tours (TourQRCodeFragment.onQRCodeRead) and never open a stop, so the stop calls do
     * nothing here.
     */

    @Override
    public boolean openStop(int sensorValue) {
        return false;
    }

    @Override
    public boolean openStop(String tourId, String stopId) {
        return false;
    }

    @Override
    public boolean openStop(Tour tour, Stop stop) {
        return false;
    }

    @Override
    public List<String> getStopsAlreadyPlayed() {
        // A new empty list on each call, so callers never see any played stops from this screen.
        return new ArrayList<>();
    }

    @Override
    public void closeLastPopUpFragment() {
    }

    /**
     * The scanner is the only fragment of this screen, in the qrcode_layout container.
     */
    @Override
    public boolean isCurrentFragment(Fragment fragment) {
        // An identity check against whatever fragment currently sits in the container; a null
        // fragment returns false without asking the manager.
        return fragment != null && fragment == getSupportFragmentManager().findFragmentById(R.id.qrcode_layout);
    }
}
