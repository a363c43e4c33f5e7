/*
 * Drives the store browse header's collapse and decides when a touch on it should go to the drawer
 * instead of the app bar. onOffsetChanged runs as the app bar's offset listener and keeps
 * isExpanded, the scroll direction and the title alpha current. The touch callbacks read
 * isExpanded, and onStopNestedScroll reads the direction to snap the bar open or shut. Once
 * onInterceptTouchEvent sets passthrough, onTouchEvent hands each later event of that gesture to
 * the drawer listener until ACTION_UP or the next ACTION_DOWN.
 */
package com.welreno.tango.player.store.fragments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.MotionEvent;
import android.view.View;

import com.welreno.holo.android.R;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.ViewUtilities;

import java.util.ArrayList;
import java.util.List;

class StoreBrowseCollapsingBehaviour extends AppBarLayout.Behavior implements AppBarLayout.OnOffsetChangedListener {
    private View allowedToDrag;

    private View ignorePassthroughView;
    /**
     * Sign of the last offset change: positive means the bar moved toward collapsed, negative
     * toward expanded, and 0 means no movement since the nested scroll began.
     */
    private int direction = -1;
    private int lastOffset;
    private boolean isExpanded;
    private View.OnTouchListener drawerTouchPassthrough;
    private List<View> fadingViews = new ArrayList<>();
    private boolean passthrough;
    private int startY;
    private float currentTitleAlpha;
    private Event<Float> titleAlphaUpdatedEvent;
    /**
     * One pixel distance serves two purposes: it is the drag threshold for passthrough and the
     * offset below which the bar counts as expanded.
     */
    private int expandedSlop;
    private boolean ignorePassthrough;

    StoreBrowseCollapsingBehaviour(@NonNull Context context, @NonNull View.OnTouchListener drawerTouchPassthrough, Event<Float> titleAlphaUpdatedEvent) {
        expandedSlop = context.getResources().getDimensionPixelSize(R.dimen.fragment_browse_expanded_appbar_slop);
        this.drawerTouchPassthrough = drawerTouchPassthrough;
        this.titleAlphaUpdatedEvent = titleAlphaUpdatedEvent;
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        // While a gesture is passed through, the fling is reported as consumed so the app bar does
        // not fling as well.
        return passthrough || super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        boolean intercepted = false;
        // A new gesture begins: record where it started and clear both flags left by the previous
        // gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startY = (int) ev.getRawY();
            passthrough = false;
            ignorePassthrough = false;
        }
        // Keep intercepting so the rest of the gesture reaches onTouchEvent and, from there, the
        // drawer.
        if (passthrough)
            return true;

        boolean newPassthrough = false;
        // When the bar is not expanded, a touch on any fading view starts passthrough at once,
        // unless it also lies on the excluded view.
        if(!isExpanded && !ViewUtilities.isEventInsideView(ev, ignorePassthroughView, false))
            for (View fadingView : fadingViews)
                if (ViewUtilities.isEventInsideView(ev, fadingView, true)) {
                    newPassthrough = true;
                    break;
                }

        if ((isExpanded && !ignorePassthrough) || newPassthrough) {
            // With expandedSlop 20, a drag from rawY 300 to 325 (diff 25) starts passthrough,
            // while a drag to 275 (diff -25) marks the gesture as ignored so the app bar keeps it.
            if (ev.getRawY() - startY > expandedSlop || newPassthrough) {
                passthrough = true;
                // The drawer listener gets a synthetic ACTION_DOWN at the current raw position, so
                // its gesture starts where passthrough began rather than at the original touch.
                MotionEvent motionEvent = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_DOWN, ev.getRawX(), ev.getRawY(), 0);
                drawerTouchPassthrough.onTouch(parent, motionEvent);
                return true;
            } else if (ev.getRawY() - startY < -expandedSlop)
                ignorePassthrough = true;
        }

        // When a drag view is set, the base behaviour may only intercept touches that land inside
        // it.
        if (allowedToDrag != null) {
            if (ViewUtilities.isEventInsideView(ev, allowedToDrag))
                intercepted = super.onInterceptTouchEvent(parent, child, ev);
        } else
            intercepted = super.onInterceptTouchEvent(parent, child, ev);

        return intercepted;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        boolean intercepted = true;
        if (passthrough) {
            // ACTION_UP ends passthrough, but the event is still forwarded so the drawer sees the
            // release.
            if (ev.getAction() == MotionEvent.ACTION_UP)
                passthrough = false;

            drawerTouchPassthrough.onTouch(parent, ev);
        } else
            intercepted = super.onTouchEvent(parent, child, ev);

        return intercepted;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes) {
        // Reset so that a nested scroll which moves nothing does not snap the bar when it stops.
        direction = 0;
        return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
        // Snaps toward the last movement: offsets -100 then -140 give direction 40, so the bar
        // collapses; -140 then -100 give -40, so it expands.
        if (direction < 0)
            child.setExpanded(true);
        else if (direction > 0)
            child.setExpanded(false);;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        isExpanded = Math.abs(verticalOffset) < expandedSlop;

        //Fraction of the scroll range covered, stretched by 1.1 and shifted down by 0.05
        float amountScrolled = -(float) verticalOffset / appBarLayout.getTotalScrollRange();
        amountScrolled *= 1.1;
        amountScrolled -= .05;

        currentTitleAlpha = amountScrolled;

        titleAlphaUpdatedEvent.invoke(currentTitleAlpha);

        // Offset events with no change keep the previous direction.
        int difference = lastOffset - verticalOffset;
        if(difference != 0) {
            direction = difference;
            lastOffset = verticalOffset;
        }

        for (View fadingView : fadingViews) {
            fadingView.setAlpha(1 - currentTitleAlpha);
            // A view is hidden once 1 - alpha drops below .01, e.g. at alpha 0.995, or at 1.05
            // when fully collapsed.
            if (1 - currentTitleAlpha < .01f)
                fadingView.setVisibility(View.INVISIBLE);
            else
                fadingView.setVisibility(View.VISIBLE);
        }
    }

    public void addFadingView(View view){
        fadingViews.add(view);
    }

    public View getAllowedToDrag() {
        return allowedToDrag;
    }

    public void setAllowedToDrag(View allowedToDrag) {
        this.allowedToDrag = allowedToDrag;
    }

    public View getIgnorePassthroughView() {
        return ignorePassthroughView;
    }

    public void setIgnorePassthroughView(View ignorePassthroughView) {
        this.ignorePassthroughView = ignorePassthroughView;
    }
}
