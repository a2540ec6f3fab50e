package com.aldenor.orpheodroidui.tours;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that pages from top to bottom. The pages keep the horizontal layout of ViewPager
 * and are moved on screen by a page transformer: each page is shifted back over the visible
 * area and placed below the previous one. Touch events are given to ViewPager with x and y
 * swapped, so a vertical drag scrolls the pages.
 *
 * The adapter's page width is used as the page height: with 0.8f each page takes 80 % of the
 * pager's height and the whole width.
 */
public class VerticalToursViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    private final VerticalPageTransformer pageTransformer = new VerticalPageTransformer();

    public VerticalToursViewPager(Context context) {
        this(context, null);
    }

    public VerticalToursViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, pageTransformer);
        // The edge glows of ViewPager are horizontal
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Swiping is off when false; the pages can still be changed by code.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // ViewPager sizes each page to (page width x pager width, pager height). The page is
        // turned into (pager width, page width x pager height) and laid out again at the same
        // place; the transformer then moves it.
        PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0)
            return;

        float pageFactor = adapter.getPageWidth(getCurrentItem());
        int width = getClientWidth();
        int height = getClientHeight();
        int pageHeight = (int) (height * pageFactor);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.isDecor || child.getVisibility() == GONE)
                continue;

            if (child.getMeasuredWidth() != width || child.getMeasuredHeight() != pageHeight) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));
            }
            child.layout(child.getLeft(), child.getTop(),
                    child.getLeft() + child.getMeasuredWidth(), child.getTop() + child.getMeasuredHeight());

            // ViewPager moves the pages only while scrolling; pages added by this layout are put
            // in place here, the way ViewPager does on a scroll.
            if (width > 0)
                pageTransformer.transformPage(child, (float) (child.getLeft() - getScrollX()) / width);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pagingEnabled)
            return false;

        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // The children get the event with its real coordinates
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pagingEnabled)
            return false;

        return super.onTouchEvent(swapXY(ev));
    }

    /**
     * Turns a vertical move into a horizontal one for ViewPager, scaled to the pager's size.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        if (width == 0 || height == 0)
            return ev;

        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;
        ev.setLocation(newX, newY);
        return ev;
    }

    private int getClientWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getClientHeight() {
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * position is the page's horizontal offset from the current scroll, in pager widths: 0 for
     * the current page, 1 for a page one pager further. The page is brought back over the visible
     * area and put that many pager heights lower.
     */
    private class VerticalPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            page.setTranslationX(-position * getClientWidth());
            page.setTranslationY(position * getClientHeight());
        }
    }
}
