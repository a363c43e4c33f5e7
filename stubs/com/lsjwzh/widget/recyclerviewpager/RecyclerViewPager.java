// Stands in for com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager: a RecyclerView that pages. It keeps
// the current page, tells its OnPageChangedListeners when that page changes, turns a fling into a move of
// one page (single-page fling) and settles a drag on the page under its centre. A page given without layout
// params of its own fills the pager along the scroll direction.
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewPager extends RecyclerView {

    public interface OnPageChangedListener {
        void OnPageChanged(int oldPosition, int newPosition);
    }

    private final List<OnPageChangedListener> onPageChangedListeners = new ArrayList<>();
    private int currentPosition;
    private boolean singlePageFling;

    public RecyclerViewPager(Context context) {
        super(context);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** When set, a fling moves exactly one page; otherwise it runs free and settles on a page. */
    public void setSinglePageFling(boolean singlePageFling) {
        this.singlePageFling = singlePageFling;
    }

    /** The page shown, or the page a scroll under way is going to. */
    public int getCurrentPosition() {
        return currentPosition;
    }

    public void addOnPageChangedListener(OnPageChangedListener listener) {
        if (listener != null && !onPageChangedListeners.contains(listener)) {
            onPageChangedListeners.add(listener);
        }
    }

    public void removeOnPageChangedListener(OnPageChangedListener listener) {
        onPageChangedListeners.remove(listener);
    }

    List<OnPageChangedListener> getOnPageChangedListeners() {
        return onPageChangedListeners;
    }

    /** Used by the RecyclerView for a page that comes without layout params: a page is as long as the pager. */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        ViewGroup.LayoutParams params = super.generateDefaultLayoutParams();
        if (getLayoutManager().canScrollHorizontally()) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return params;
    }

    @Override
    public void scrollToPosition(int position) {
        position = clamp(position);
        super.scrollToPosition(position);
        setCurrentPosition(position);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        position = clamp(position);
        super.smoothScrollToPosition(position);
        setCurrentPosition(position);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (!singlePageFling || getLayoutManager() == null) {
            return super.fling(velocityX, velocityY);
        }
        int velocity = getLayoutManager().canScrollHorizontally() ? velocityX : velocityY;
        if (Math.abs(velocity) < getMinFlingVelocity()) {
            return false;
        }
        smoothScrollToPosition(currentPosition + (velocity > 0 ? 1 : -1));
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            // Settle on the page under the centre, e.g. after a drag or a free fling.
            int centrePosition = getCentrePosition();
            if (centrePosition != NO_POSITION && centrePosition != currentPosition) {
                smoothScrollToPosition(centrePosition);
            }
        }
    }

    private int getCentrePosition() {
        View centreChild = findChildViewUnder(getWidth() / 2f, getHeight() / 2f);
        return centreChild != null ? getChildAdapterPosition(centreChild) : NO_POSITION;
    }

    private int clamp(int position) {
        Adapter<?> adapter = getAdapter();
        if (adapter != null && adapter.getItemCount() > 0) {
            position = Math.min(position, adapter.getItemCount() - 1);
        }
        return Math.max(position, 0);
    }

    private void setCurrentPosition(int position) {
        if (position == currentPosition) {
            return;
        }
        int oldPosition = currentPosition;
        currentPosition = position;
        for (OnPageChangedListener listener : new ArrayList<>(onPageChangedListeners)) {
            listener.OnPageChanged(oldPosition, position);
        }
    }
}
