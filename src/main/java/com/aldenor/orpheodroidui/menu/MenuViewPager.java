/*
 * ViewPager whose paging can be turned off entirely, or limited on one tab to gestures that start
 * on registered handler views. Views are registered with `addHandlerView` and checked against each
 * intercepted touch. A flag latches once a gesture has begun on a handler, so the rest of that
 * gesture can page. `ACTION_UP` in either touch method resets the flag.
 */
package com.aldenor.orpheodroidui.menu;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager that, on a given tab, only intercepts touches starting on one of its handler views
 */
public class MenuViewPager extends ViewPager {

    /**
     * The handler views: on the restricted tab, a swipe is taken only when the gesture starts on
     * one of them; elsewhere the pager behaves normally.
     */
    private List<View> handlerButtons = new ArrayList<>();

    /**
     * Stays true from a touch that hits a handler until the next `ACTION_UP`, so later moves of
     * the same gesture are not hit-tested again.
     */
    private boolean shouldIntercept = false;

    private boolean disable = false;

    /**
     * Index of the page on which swiping is restricted to the handlers.
     */
    private int tabIDWhenPagerMustBeDisabled = 1;

    public MenuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // When the pager is disabled, touches are never intercepted and always reach the children.
        if (disable) {
            shouldIntercept = false;
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:
                shouldIntercept = false;
                break;
        }

        // On the restricted tab, each handler's hit rectangle, in this pager's coordinates, is
        // tested against the touch point. For example, a handler at (0,0)-(100,80) catches a touch
        // at (50,40) but not one at (50,120).
        if (getCurrentItem() == tabIDWhenPagerMustBeDisabled && !shouldIntercept) {
            for (int i=0; i<handlerButtons.size(); i++) {
                View handlerButton = handlerButtons.get(i);
                if (handlerButton != null) {
                    Rect hitRect = new Rect();
                    handlerButton.getHitRect(hitRect);

                    if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                        shouldIntercept = true;
                        return super.onInterceptTouchEvent(ev);
                    }
                }
            }

            // The touch started on none of the handlers, so it is left to the child views.
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public void addHandlerView(View view) {
        handlerButtons.add(view);
    }

    public void disablePager() {
        disable = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // A disabled pager does not consume touches, so they do not page.
        if (disable) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:

                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:
                shouldIntercept = false;
                break;
        }

        return super.onTouchEvent(ev);
    }
}
