/*
 * Feeds every touch to a gesture detector before normal dispatch, and on a single tap reports the
 * pager's current page and its view to the registered listener. The ViewPager is taken as the
 * first child once inflation ends, so the layout must put it first.
 */
package com.rallarex.cibo.pourmybear.coverflow.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the ViewPager of its layout. A tap on the pager tells the PageItemClickListener which
 * page it landed on.
 */
public class PagerContainer extends FrameLayout {

    private ViewPager mPager;
    private PageItemClickListener pageItemClickListener;
    private final GestureDetector tapDetector;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (pageItemClickListener != null) {
                    // The position is the pager's current item, not worked out from where the
                    // finger landed.
                    int position = mPager.getCurrentItem();
                    // The page view is looked up by a tag equal to its position; a page without
                    // that tag is passed as null.
                    pageItemClickListener.onItemClick(mPager.findViewWithTag(position), position);
                }
                return false;
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPager = (ViewPager) getChildAt(0);
    }

    /** Sees every touch, also those that a page's own views take. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    public void setPageItemClickListener(PageItemClickListener pageItemClickListener) {
        this.pageItemClickListener = pageItemClickListener;
    }
}
