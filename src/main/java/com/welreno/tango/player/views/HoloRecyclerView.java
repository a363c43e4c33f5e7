package com.welreno.tango.player.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The app's RecyclerView, used for each page of the store's tabbed browse pager.
 */
public class HoloRecyclerView extends RecyclerView {

    public HoloRecyclerView(Context context) {
        super(context);
    }

    public HoloRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HoloRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
