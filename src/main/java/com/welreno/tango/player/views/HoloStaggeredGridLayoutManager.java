package com.welreno.tango.player.views;

import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Staggered grid used for the store's pose grids (two columns, vertical).
 */
public class HoloStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public HoloStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
