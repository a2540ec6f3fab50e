package com.aldenor.orpheodroidui.menu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Pager adapter of the menu tabs. Page n is the n-th tab fragment. Being a FragmentPagerAdapter,
 * it adds each page under a tag of its own, which MenuActivity.isCurrentFragment compares.
 */
public class MenuPagerAdapter extends FragmentPagerAdapter {

    /** The tab fragments, in tab order. */
    private List<MenuFragment> mMenuFragments;

    /** The position of the menu fragment by tab stop id. */
    private HashMap<String, Integer> mPosMenuFragmentByStopUUID;

    private IMenuActivity mMenuActivity;

    public MenuPagerAdapter(FragmentManager fm, List<MenuFragment> menuFragments, HashMap<String, Integer> posMenuFragmentByStopUUID, IMenuActivity menuActivity) {
        super(fm);
        this.mMenuFragments = menuFragments;
        this.mPosMenuFragmentByStopUUID = posMenuFragmentByStopUUID;
        this.mMenuActivity = menuActivity;
    }

    @Override
    public Fragment getItem(int position) {
        return mMenuFragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives no page.
        if (mMenuFragments == null) {
            return 0;
        }
        return mMenuFragments.size();
    }
}
