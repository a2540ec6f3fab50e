package com.aldenor.orpheodroidui.tours;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the tours list, one ToursItemFragment per tour. Every page has the same size, a
 * fraction of the pager set by ToursActivity from the orientation.
 */
public class ToursPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    private float pageWidth = 1f;

    /**
     * Set when the page size changes, so that the next notifyDataSetChanged lays the pages out
     * again with the new size.
     */
    private boolean pageWidthChanged = false;

    public ToursPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Fraction of the pager taken by one page, e.g. 0.8f for 80 %.
     */
    public void setPageWidth(float pageWidth) {
        if (this.pageWidth != pageWidth) {
            this.pageWidth = pageWidth;
            pageWidthChanged = true;
        }
    }

    @Override
    public float getPageWidth(int position) {
        return pageWidth;
    }

    /**
     * The pager keeps the size a page had when it was added, so after a size change every page is
     * reported as moved and added again. Otherwise the pages stay as they are.
     */
    @Override
    public int getItemPosition(Object object) {
        return pageWidthChanged ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        pageWidthChanged = false;
    }
}
