package com.welreno.holo.ui.store.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.MotionEvent;
import android.view.View;

import com.welreno.holo.android.R;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.ViewUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is a behaviour to handle the nestedscroll behaviour for the
 * store browse view allowing the collapsing scroll to operate properly while
 * also allowing the drawer drag to operate when appropriate.
 *
 * In addition it fades the registered views as the appbar collapses and publishes
 * the resulting title alpha.
 */
class StoreBrowseCollapsingBehaviour extends AppBarLayout.Behavior implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Last offset that actually changed, compared with each new offset to get the scroll
     * direction.
     */
    private int lastOffset;
    /**
     * Sign gives the trend of the last scroll: negative means the offset grew toward zero
     * (expanding), positive means it shrank (collapsing), zero means no movement since the nested
     * scroll started.
     */
    private int direction = -1;

    /**
     * Pixel distance used twice: as the drag threshold that starts or cancels passthrough, and as
     * the offset range still counted as expanded.
     */
    private int expandedSlop;
    private int startY;

    private boolean isExpanded;
    /**
     * Set once a gesture moves up past the slop, so a later downward move in the same gesture
     * cannot start passthrough.
     */
    private boolean ignorePassthrough;
    /**
     * True from the moment passthrough starts until ACTION_UP; while set, every event of the
     * gesture goes to the drawer and flings are swallowed.
     */
    private boolean passthrough;

    private View allowedToDrag;
    private View ignorePassthroughView;

    private List<View> fadingViews = new ArrayList<>();
    private Event<Float> titleAlphaUpdatedEvent;
    private float currentTitleAlpha;

    private View.OnTouchListener drawerTouchPassthrough;


    /**
     * Gathers the shared data for the behaviour.
     * @param context used to read dimens
     * @param drawerTouchPassthrough listener receiving the touches passed through to the drawer
     * @param titleAlphaUpdatedEvent event notified with the title alpha on offset changes
     */
    StoreBrowseCollapsingBehaviour(@NonNull Context context, @NonNull View.OnTouchListener drawerTouchPassthrough,
                                   Event<Float> titleAlphaUpdatedEvent) {
        super();
        Resources resources = context.getResources();
        this.expandedSlop = resources.getDimensionPixelSize(R.dimen.fragment_browse_expanded_appbar_slop);
        this.drawerTouchPassthrough = drawerTouchPassthrough;
        this.titleAlphaUpdatedEvent = titleAlphaUpdatedEvent;
    }

    /**
     * Override to consume the fling while in passthrough
     * @param coordinatorLayout the root view.
     * @param child the appbar
     * @param target the consuming view
     * @param velocityX the x velocity
     * @param velocityY the y velocity
     * @param consumed was event consumed
     * @return if event was consumed or blocker was activated
     */
    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        if (passthrough)
            return true;
        else
            return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }


    /**
     * Override to set up the custom drawer passthrough behaviour.
     * @param parent coordinatorlayout parent
     * @param child the appbar
     * @param ev the motionevent
     * @return intercept consumed
     *
     * Starts the motion event passthrough to the underlying drawer when the expanded appbar
     * is dragged down, or when a fading view outside the filters is touched while not expanded.
     * Otherwise the appbar only handles touches inside the view allowed to drag.
     */
    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        // Only a new gesture clears the flags, so a decision made mid-gesture holds until the
        // finger lifts.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) { //if new event refresh other flags
            startY = (int)ev.getRawY();
            passthrough = false;
            ignorePassthrough = false;
        }

        // Once intercepted, keep intercepting so the rest of the gesture arrives in onTouchEvent
        // and goes to the drawer.
        if (passthrough) {
            return true;
        }

        boolean consumed = false;
        boolean forcePassthrough = false;

        //if not expanded, touches on the fading views outside the filters go straight to the drawer
        if (!isExpanded && !ViewUtilities.isEventInsideView(ev, ignorePassthroughView, false)) {
            for (View view : fadingViews) {
                if (ViewUtilities.isEventInsideView(ev, view, true)) {
                    forcePassthrough = true;
                    break;
                }
            }
        }

        // Reads as (expanded and not ignored) or forced, because && binds tighter than ||.
        if (isExpanded && !ignorePassthrough || forcePassthrough) {
            // Y grows downward, so a positive difference is a downward drag; with a slop of 20px,
            // a finger moving from 300 to 321 starts passthrough.
            if (ev.getRawY() - startY > expandedSlop || forcePassthrough) { //if event moved down, pass all until UP is set
                passthrough = true;
                // The drawer never saw the real ACTION_DOWN, so a synthetic one is sent at the
                // current point to start its drag from here rather than from the original touch.
                MotionEvent start = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_DOWN, ev.getRawX(), ev.getRawY(), 0);
                drawerTouchPassthrough.onTouch(parent, start);
                return true;
            }
            if (ev.getRawY() - startY < -expandedSlop) {
                ignorePassthrough = true; //if event moved up, ignore passthrough for the rest of the gesture
            }
        }

        // With a drag view set, the appbar only drags for touches that begin inside it; touches
        // elsewhere are left to children.
        if (allowedToDrag != null) {
            if (ViewUtilities.isEventInsideView(ev, allowedToDrag)) {
                consumed = super.onInterceptTouchEvent(parent, child, ev);
            }
        }
        else {
            consumed = super.onInterceptTouchEvent(parent, child, ev);
        }

        return consumed;
    }


    /**
     * Override to forward the touches to the drawer while in passthrough
     * @param parent coordinatorlayout parent
     * @param child the appbar
     * @param ev the motionevent
     * @return was consumed
     */
    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        if (passthrough) {
            // UP is still forwarded after clearing the flag so the drawer can finish its drag.
            if (ev.getAction() == MotionEvent.ACTION_UP) passthrough = false;
            drawerTouchPassthrough.onTouch(parent, ev);
        }
        else {
            return super.onTouchEvent(parent, child, ev);
        }
        // Every passthrough event is reported as consumed so the appbar itself never moves during
        // a drawer drag.
        return true;
    }

    /**
     * Resets the scroll direction so a nested scroll without any offset change does not
     * toggle the expanded state when it stops.
     * @return whether the nested scroll is accepted
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        // Without this reset, a direction left from an earlier scroll would snap the appbar open
        // or closed when a motionless nested scroll ends.
        direction = 0;
        return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
    }

    /**
     * Inspects the last direction the appbar scrolled and as the scroll can end at any size not just expanded,
     * therefore interpret on trend up or down compared to last offset set by onOffsetChanged and set open or closed
     * accordingly.
     * @param coordinatorLayout coordinator layout
     * @param child the appbar
     * @param target the scrolling view
     */
    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
        if (direction < 0) {
            child.setExpanded(true);
        } else if (direction > 0) {
            child.setExpanded(false);
        }
    }


    /**
     * called to notify that the offset has changed, toggles the isExpanded boolean based on offset from top
     * and updates the title alpha and the fading views
     * @param appBarLayout the appbar
     * @param verticalOffset the scroll offset
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Offsets are zero or negative, so with a slop of 20px any offset from 0 down to -19
        // counts as expanded.
        isExpanded = Math.abs(verticalOffset) < expandedSlop;
        //percentage scrolled
        currentTitleAlpha = (float)-verticalOffset / appBarLayout.getTotalScrollRange();
        //give every so sensitive transition start and end
        currentTitleAlpha *= 1.1;
        // Stretches 0..1 to -0.05..1.05, so the ends are reached slightly before the travel ends;
        // for example, a half-collapsed bar gives 0.5*1.1-0.05 = 0.5.
        currentTitleAlpha -= .05;

        //notify listeners
        titleAlphaUpdatedEvent.invoke(currentTitleAlpha);

        //calculate whether scrolling up or down is a change
        int direction = lastOffset - verticalOffset;
        // lastOffset only moves when the offset changes, so a repeated identical offset keeps the
        // previous trend instead of clearing it.
        if (direction != 0) {//changed direction updated on stop
            this.direction = direction;
            lastOffset = verticalOffset;
        }

        for (View fadingView : fadingViews) {
            // The fading views fade as the inverse of the title alpha: fully expanded gives 1.05,
            // fully collapsed gives -0.05.
            float alpha = currentTitleAlpha * -1 + 1;
            fadingView.setAlpha(alpha);
            // Invisible views are not drawn but keep their layout space, so the header height does
            // not change while fading.
            if (alpha < .01f) {
                fadingView.setVisibility(View.INVISIBLE);
            }
            else {
                fadingView.setVisibility(View.VISIBLE);
            }
        }

    }

    // Getter setter

    public void addFadingView(View view) {
        this.fadingViews.add(view);
    }

    public View getAllowedToDrag() {
        return allowedToDrag;
    }

    public void setAllowedToDrag(View mAllowedToDrag) {
        this.allowedToDrag = mAllowedToDrag;
    }

    public View getIgnorePassthroughView() {
        return ignorePassthroughView;
    }

    public void setIgnorePassthroughView(View mIgnorePassthroughView) {
        this.ignorePassthroughView = mIgnorePassthroughView;
    }
}
