package com.welreno.tango.player.drawer;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lays the recent poses out so that a set number of them fill the list: each child takes
 * 1/itemsVisible of the list's inner length along the scroll direction (3.0f shows three whole
 * poses, 3.5f three and a half, hinting that the row scrolls on). The cells of RecentPoseAdapter
 * are bare FrameLayouts without sizes of their own, so the size comes from here.
 */
public class RecentPoseLayoutManager extends LinearLayoutManager {

    private final float itemsVisible;

    public RecentPoseLayoutManager(Context context, float itemsVisible) {
        super(context);
        this.itemsVisible = itemsVisible;
    }

    @Override
    public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        if (itemsVisible > 0) {
            if (getOrientation() == HORIZONTAL) {
                int space = getWidth() - getPaddingLeft() - getPaddingRight();
                if (space > 0) {
                    lp.width = Math.max(0, Math.round(space / itemsVisible) - lp.leftMargin - lp.rightMargin);
                }
            } else {
                int space = getHeight() - getPaddingTop() - getPaddingBottom();
                if (space > 0) {
                    lp.height = Math.max(0, Math.round(space / itemsVisible) - lp.topMargin - lp.bottomMargin);
                }
            }
        }
        super.measureChildWithMargins(child, widthUsed, heightUsed);
    }
}
