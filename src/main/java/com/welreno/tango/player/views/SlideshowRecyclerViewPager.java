package com.welreno.tango.player.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

/**
 * The pager of the store's promotion slideshow (PromotionSlideshow builds it in code and drives
 * it: endless adapter, single-page flings, timed advances, page-change listener).
 */
public class SlideshowRecyclerViewPager extends RecyclerViewPager {

    public SlideshowRecyclerViewPager(Context context) {
        super(context);
    }

    public SlideshowRecyclerViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideshowRecyclerViewPager(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
