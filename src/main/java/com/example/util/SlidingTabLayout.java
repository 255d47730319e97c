/*
 * Builds a horizontal strip of tabs, one plain TextView per page title of a ViewPager, and keeps
 * the tabs and the pager in step in both directions. A tap moves the pager to that tab's page.
 * Pager scrolls and selections reach the SlidingTabStrip as a position plus a fraction, so it can
 * draw the indicator between tabs. Colours are handed to the strip unchanged. setViewPager reads
 * the pager's adapter once for the count and titles, so the adapter must be set first.
 */
package com.example.util;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per page title of a ViewPager, over a SlidingTabStrip that draws the selection.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final SlidingTabStrip tabStrip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // The strip is the scroll view's single child. Fill viewport stretches it to the view's
        // width so that weighted tabs can share that width.
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }

    public void setViewPager(final ViewPager viewPager) {
        // This drops tabs left by an earlier call, so calling again rebuilds the tabs instead of
        // appending to them.
        tabStrip.removeAllViews();
        // setOnPageChangeListener replaces any listener the pager already had.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                tabStrip.onViewPagerPageChanged(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // A selection reports offset 0, so the indicator lands fully on the chosen tab.
                tabStrip.onViewPagerPageChanged(position, 0f);
            }
        });
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            // The loop index is copied into a final local so each click listener keeps its own
            // page.
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(page);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share; with three pages, each tab
            // takes a third of the strip.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }
}
