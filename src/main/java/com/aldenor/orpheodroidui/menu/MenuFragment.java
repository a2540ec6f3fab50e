/*
 * Base class for menu fragments that show one stop of the current tour. In `onCreate` it captures
 * the current tour and sets up persistence and empty lists. `onCreateView` then reads a "STOP_ID"
 * argument, resolves the stop within that tour and gathers the stop's assets, properties and
 * keycode settings. `onAttach`, which runs before `onCreate`, binds the host activity as the
 * callback. Subclasses inflate their own view and implement `clear` and `refresh`.
 */
package com.aldenor.orpheodroidui.menu;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuFragment extends Fragment {

    protected Tour mTour;

    protected Stop mStop;

    protected List<Property> mProperties;

    protected List<Asset> mAssets;

    protected IDataPersistence dataPersistence;

    protected IMenuActivityCallback menuActivityCallback;

    public abstract void clear();

    public abstract void refresh();

    protected boolean displayKeycodeBeforeTitle = false;

    protected String keycode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataPersistence = new DataFilesPersistence(getContext());

        // The tour is read once, at creation, and the stop lookup in `onCreateView` searches this
        // tour.
        mTour = TourMLManager.getInstance().getCurrentTour();

        mProperties = new ArrayList<>();
        mAssets = new ArrayList<>();
    }

    // Create the view
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With no arguments, `mStop` stays null and no assets or properties are loaded.
        if (getArguments() != null) {
            // Get the stop id which has been sent
            String stopId = getArguments().getString("STOP_ID");
            mStop = TourMLManager.getInstance().getStopById(mTour, stopId);
            updateDataMenuFragment();
        }
        // Subclasses call this for the data loading and return their own inflated view.
        return null;
    }

    /**
     * Recomputes the keycode flags, then collects the stop's assets and properties anew. Nothing is
     * loaded unless both the stop and the tour are set.
     */
    protected void updateDataMenuFragment() {
        // The flags and the asset list are reset first, so values from a previous stop cannot
        // survive a reload.
        displayKeycodeBeforeTitle = false;
        this.keycode = null;
        mAssets.clear();
        // Get all the assets referenced by the stop
        if(mStop != null && mTour != null) {
            if (mTour.getAssetList() != null && mStop.getAssetRefList() != null) {
                // Asset ids are matched without regard to case, and assets are added in the tour's
                // order. A stop that references the same id twice gets that asset twice.
                for (Asset ass : mTour.getAssetList()) {
                    for (AssetRef assetRef : mStop.getAssetRefList()) {
                        if (ass.getId().equalsIgnoreCase(assetRef.getId())) {
                            mAssets.add(ass);
                        }
                    }
                }
            }

            // Get the properties of the stop
            if (mStop.getPropertySet() != null) {
                // `mProperties` then holds whatever list the stop's property set returns, in place
                // of the list created in `onCreate`.
                mProperties = mStop.getPropertySet().getList();

                for (Property prop : mProperties) {
                    // The property name is matched without regard to case, but the value must be
                    // exactly "true". For example, "TRUE" leaves the flag false.
                    if(prop.getName().equalsIgnoreCase("poi_display_keycode") && prop.getProperty().equals("true")){
                        displayKeycodeBeforeTitle = true;
                    }
                    // If several keycode properties exist, the last one in the list wins.
                    if(prop.getName().equalsIgnoreCase("keycode") || prop.getName().equalsIgnoreCase("poi_keycode")){
                        this.keycode = prop.getProperty();
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the callback fails here, with a message that names
            // the context.
            menuActivityCallback = (IMenuActivityCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement IMenuActivityCallback");
        }
    }
}
