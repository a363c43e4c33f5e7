/*
 * Drives a three-state bottom drawer (closed, drawer open, fullscreen) from one float position
 * between 0 and 2. Touches on the drag handle, and on child views given pass-through listeners,
 * are turned into positions. setCurrentPosition stores each position and posts a layout pass that
 * moves and fades the drawer and fullscreen views and notifies position listeners, while
 * updateDragHandlePosition places the handle directly. On release, swipe or click,
 * animateToPosition animates the position to a whole state, and updateState derives mState from
 * the rounded position. Pixel bounds come from updateDimens and shift with a navigation bar
 * offset, which is animated whenever the system UI reports a change.
 */
package com.welreno.tango.player.drawer.controller;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.welreno.holo.android.R;
import com.welreno.tango.player.core.MasterFragment;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.ViewUtilities;
import com.welreno.tango.player.views.listeners.ExtendedTouchListener;

/**
 * Positions 0, 1 and 2 coincide with the three state constants, so a state value doubles as an
 * animation target and rounding a position yields a state.
 */
public class DrawerDragController {

    public static final int STATE_CLOSED = 0;
    public static final int STATE_DRAWER_OPEN = 1;
    public static final int STATE_FULLSCREEN_OPEN = 2;

    public interface Provider {
        DrawerDragController getDrawerDragController();
    }

    /**
     * Groups the three state values for annotating int fields and parameters; its constants repeat
     * the STATE_ values.
     */
    @interface DrawerState {
        int CLOSED = STATE_CLOSED, OPEN = STATE_DRAWER_OPEN, FULLSCREEN = STATE_FULLSCREEN_OPEN;
    }

    /**
     * Supplies the fullscreen handle's X; once a provider is set, the handle's fullscreen Y
     * becomes minus the handle's own height.
     */
    public interface FullscreenHandlePositionProvider {
        int getX();

        int getY();
    }

    private static final String TAG = "DrawerDragController";

    /**
     * Y coordinates from the top of the screen: the drawer's top when open and the handle's top
     * when closed, both recomputed by updateDimens.
     */
    private float mOpenPositionDimen;
    private float mClosedPositionDimen;
    // This should always be zero
    private int mFullscreenPositionDimen;

    private float mScreenWidthDimen;
    private float mScreenHeightDimen;

    /**
     * Navigation bar height currently allowed for, subtracted by updateDimens so the open and
     * closed positions sit above the bar; zero while the bar is hidden.
     */
    private int mSystemUiOffset;

    private DrawerDragHandle mDragHandle;
    private FullscreenHandlePositionProvider mFullscreenHandlePosition;
    /**
     * Fullscreen handle target; Y is 0 without a provider and minus the handle height with one,
     * and it is also the upper clamp for drags.
     */
    private float mFullscreenPositionHandleX;
    private float mFullscreenPositionHandleY;

    private View mDrawerView;
    private View mFullscreenView;

    private View mBackground;

    /**
     * Non-null while a state animation runs; the handle listener drops touches while it is set.
     */
    private ValueAnimator mAnimator;
    private Animator mSystemUiAnimator;

    private MasterFragment mFullscreenFragment;

    /**
     * Shared by every pass-through listener and the handle listener: true while the handle
     * listener is consuming a stream forwarded from a child view.
     */
    private boolean mPassthroughActive;

    @DrawerState
    private int mState;
    /**
     * Continuous position clamped to 0..2: 0 closed, 1 drawer open, 2 fullscreen.
     */
    private float mCurrentPosition;

    private Interpolator mClosedToOpenInterpolator;
    private Interpolator mOpenToFullscreenInterpolator;
    private Interpolator mClosedToOpenDragInterpolator;
    private Interpolator mOpenToClosedDragInterpolator;
    private Interpolator mFullscreenDragInterpolatorX;
    private Interpolator mFullscreenDragInterpolatorY;

    private Activity mActivity;

    /**
     * Fired with the position at the end of each posted layout pass from setCurrentPosition.
     */
    private final Event<Float> DRAWER_POSITION_UPDATED = new Event<>();

    private boolean mDrawerOpenClickOpensFullscreen;

    private Action<Integer> mOnFullscreenFragmentBackstackUpdated;

    private DrawerHandleTouchListener mDrawerTouchListener;

    private Action<DisplayUtilities.SystemUiStatus> mOnSystemUiUpdated;

    /**
     * Must run on a thread with a Looper, because setCurrentPosition creates a Handler for the
     * calling thread.
     */
    public DrawerDragController(Activity activity, DrawerDragHandle dragHandle, View drawerView, View fullscreenView, View backgroundDragView) {
        mActivity = activity;
        mDragHandle = dragHandle;
        mDrawerView = drawerView;
        mFullscreenView = fullscreenView;
        mBackground = backgroundDragView;

        mClosedToOpenInterpolator = new LinearInterpolator();
        mOpenToFullscreenInterpolator = new LinearInterpolator();

        mClosedToOpenDragInterpolator = new DecelerateInterpolator();
        mOpenToClosedDragInterpolator = new DecelerateInterpolator();

        mFullscreenDragInterpolatorX = new LinearInterpolator();
        mFullscreenDragInterpolatorY = new LinearInterpolator();

        updateDimens();

        // Starts at drawer open; setState then animates from 1 to 1 with no direction, which only
        // settles mState and the views.
        setCurrentPosition(1.f);
        setState(STATE_DRAWER_OPEN, 0);

        // Heights read before layout are zero, so this one-shot listener recomputes dimensions and
        // repositions everything after the handle's first layout, then removes itself.
        mDragHandle.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateDimens();
                setCurrentPosition(mCurrentPosition);
                updateDragHandlePosition(mCurrentPosition);
                mDragHandle.removeOnLayoutChangeListener(this);
            }
        });

        // By default a click on the handle while the drawer is open goes to fullscreen rather than
        // closing.
        mDrawerOpenClickOpensFullscreen = true;

        mDrawerTouchListener = new DrawerHandleTouchListener(mActivity);

        mDragHandle.setOnTouchListener(mDrawerTouchListener);

        mOnFullscreenFragmentBackstackUpdated = new FragmentBackstackAction();

        // Child views get pass-through listeners, so vertical drags on them can move the drawer.
        registerChildView(mFullscreenView);
        registerChildView(mBackground);

        // Targets the navigation bar height when the bar is visible and zero otherwise.
        mOnSystemUiUpdated = new Action<DisplayUtilities.SystemUiStatus>() {
            @Override
            public void invoke(DisplayUtilities.SystemUiStatus systemUiStatus) {
                if(systemUiStatus.navigationVisible) {
                    animateSystemUiChange(systemUiStatus.navigationHeight);
                }
                else {
                    animateSystemUiChange(0);
                }
            }
        };
        DisplayUtilities.SYSTEM_UI_UPDATED.register(mOnSystemUiUpdated);
    }

    /**
     * Animates mSystemUiOffset toward target, re-deriving dimensions and view positions at every
     * step.
     */
    private void animateSystemUiChange(int target) {

        // A running offset animation is paused and replaced, so only the newest target is
        // followed.
        if(mSystemUiAnimator != null) {
            mSystemUiAnimator.pause();
        }

        // Negative when the bar appears, e.g. going from 0 to 126 gives -126, which selects the
        // open-to-closed handle interpolator.
        final int direction = mSystemUiOffset - target;

        mSystemUiAnimator = DisplayUtilities.getNavigationVisibilityAnimator(mSystemUiOffset, target, new Action<Integer>() {
            @Override
            public void invoke(Integer position) {
                // On a changed offset the state animation restarts toward mState so the drawer
                // re-settles at the new bounds; this keeps mAnimator non-null while the bar moves,
                // so handle touches in that time are dropped.
                if(position != mSystemUiOffset) {
                    animateToPosition(mState, 0.f);
                }
                mSystemUiOffset = position;

                updateDimens();
                updateDrawerPositions();
                updateDragHandlePosition(direction);
            }
        });

        mSystemUiAnimator.start();
    }


    protected Activity getActivity() {
        return mActivity;
    }

    public void registerChildView(View view) {
        registerChildView(view, null);
    }

    /**
     * Replaces the view's touch listener with a pass-through listener; onClickListener, when
     * given, runs on a click.
     */
    public void registerChildView(View view, Action<Void> onClickListener) {
        DrawerTouchListenerPassThrough passThrough = new DrawerTouchListenerPassThrough(mActivity, onClickListener);
        view.setOnTouchListener(passThrough);
    }

    /**
     * Returns a new pass-through listener with no click action, for callers that attach it
     * themselves.
     */
    public DrawerTouchListenerPassThrough getPassthroughListener() {
        return new DrawerTouchListenerPassThrough(mActivity, null);
    }

    /**
     * Calls the listener once with the current position before registering, so it starts in sync.
     */
    public void registerForPositionEvent(Action<Float> eventListener) {
        eventListener.invoke(mCurrentPosition);
        DRAWER_POSITION_UPDATED.register(eventListener);
    }

    public void deregisterForPositionEvent(Action<Float> eventListener) {
        DRAWER_POSITION_UPDATED.deregister(eventListener);
    }

    /**
     * Turns a height measured up from the bottom into a Y from the top, e.g. screen height 2000
     * and px 600 give 1400.
     */
    private int getBottomOffset(int px) {
        return (int) (mScreenHeightDimen - px);
    }

    /**
     * Animates mCurrentPosition to the given whole state, redrawing the handle each frame and
     * deriving mState at the end.
     */
    private void animateToPosition(final int position, float directionOverride) {

        final float direction;

        // The old animator is paused, not cancelled: a cancel would run its end listener, jumping
        // to its own target and rewriting mState.
        if(mAnimator != null) {
            mAnimator.pause();
            mAnimator = null;
        }

        // A positive override is replaced by the real signed distance, e.g. from 1.6 to 2 gives
        // 0.4; a zero or negative override is kept as given. Only its sign matters later, for the
        // handle interpolator and the duration.
        if(directionOverride > 0) {
            direction = position - mCurrentPosition;
        }
        else {
            direction = directionOverride;
        }

        mAnimator = ValueAnimator.ofFloat(mCurrentPosition, position);

        final float dragDirection = direction;
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setCurrentPosition((float)animation.getAnimatedValue());
                updateDragHandlePosition(dragDirection);
            }
        });

        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing mAnimator first lets touch handling resume; the position is then set
                // exactly to the target and mState is derived from it.
                mAnimator = null;
                setCurrentPosition(position);
                updateDragHandlePosition(dragDirection);

                updateState();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancel is followed by onAnimationEnd, which still jumps to the target.
                mAnimator = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        // Because && binds tighter than ||, any move to closed or an upward move to open takes 175
        // ms; everything else, such as fullscreen to open or any move to fullscreen, takes 275 ms.
        if(position == STATE_CLOSED || position == STATE_DRAWER_OPEN && direction > 0)
            mAnimator.setDuration(175);
        else
            mAnimator.setDuration(275);

        mAnimator.start();
    }

    /**
     * Clamps and stores the position at once, so getters and touch math see it immediately; view
     * layout and the event run later on this thread's Looper.
     */
    protected void setCurrentPosition(float position) {
        mCurrentPosition = clamp(position, STATE_CLOSED, STATE_FULLSCREEN_OPEN);
        final Handler handler = new Handler();
        // The view update and the position event are posted to the message queue instead of running synchronously
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The runnable reads mCurrentPosition when it runs, so several quick calls each
                // lay out the newest value, not the one they were given.
                updateDrawerPositions();
                DRAWER_POSITION_UPDATED.invoke(mCurrentPosition);
            }
        });

    }

    /**
     * Lays out the drawer and fullscreen views for mCurrentPosition, after refreshing mState and
     * visibility.
     */
    protected void updateDrawerPositions() {

        updateState();
        updateVisibility();

        // Closed to open: the drawer fades in and rises from the bottom edge. With screen height
        // 2000 and open Y 1400, position 0.5 gives alpha 0.5 and Y 2000 - 300 = 1700.
        if(mCurrentPosition <= 1.f) {

            Interpolator selectedInterpolator = mClosedToOpenInterpolator;

            mDrawerView.setAlpha(selectedInterpolator.getInterpolation(mCurrentPosition));

            float position = selectedInterpolator.getInterpolation(mCurrentPosition);
            position *= mScreenHeightDimen - mOpenPositionDimen;
            position = getBottomOffset((int) position);

            mDrawerView.setY(position);
        }
        else {
            // Open to fullscreen, with v = position - 1: the drawer is fully faded by v = 0.4, the
            // fullscreen view fades in between about v = 0.05 and v = 0.21, and it slides from the
            // open Y up to Y 0.
            Interpolator selectedInterpolator = mOpenToFullscreenInterpolator;
            float currentInterpValue = selectedInterpolator.getInterpolation(mCurrentPosition - 1.f);

            mDrawerView.setAlpha(1.f - currentInterpValue * 2.5f);
            mFullscreenView.setAlpha(((1.05f * currentInterpValue) - 0.05f) * 6);

            float position = (1.f - currentInterpValue);

            position *= mOpenPositionDimen - mFullscreenPositionDimen;
            position += mFullscreenPositionDimen;

            mFullscreenView.setY(position);

            // The drawer sinks only slightly: at v = 1 its Y is 0.85 of the open Y, e.g. 1190 for
            // 1400.
            float drawerPosition = 1.f - (currentInterpValue * 0.15f);


            drawerPosition *= mOpenPositionDimen - mFullscreenPositionDimen;
            drawerPosition += mFullscreenPositionDimen;

            mDrawerView.setY(drawerPosition);
        }

        // These override updateVisibility, so at exactly 0 both views end up invisible.
        if(mCurrentPosition == 0)
            mDrawerView.setVisibility(View.INVISIBLE);
        if(mCurrentPosition <= 1)
            mFullscreenView.setVisibility(View.INVISIBLE);
    }

    /**
     * Places the handle for mCurrentPosition and moves the background to the handle view's Y; only
     * the sign of direction is used.
     */
    protected void updateDragHandlePosition(float direction) {
        int centerPosition;

        direction = direction > 0 ? 1 : -1;

        // Centres the handle, e.g. screen width 1080 and handle width 200 give X 440.
        centerPosition = (int) ((mScreenWidthDimen / 2.f) - (mDragHandle.getHandleWidth() / 2.f));

        // From closed to open the handle moves from the closed Y to the open Y along a
        // decelerating curve: with closed 1900, open 1400 and position 0.5, 1 - 0.5² = 0.75 gives
        // Y 1900 - 375 = 1525.
        if(mCurrentPosition  <= 1.f) {

            Interpolator selectedInterpolator;

            if(direction < 0) {
                selectedInterpolator = mOpenToClosedDragInterpolator;
            }
            else {
                selectedInterpolator = mClosedToOpenDragInterpolator;
            }

            float position = selectedInterpolator.getInterpolation(mCurrentPosition);

            position *= mClosedPositionDimen - mOpenPositionDimen;
            position = mClosedPositionDimen - position;

            mDragHandle.setHandleY(position);
            mDragHandle.setHandleX(centerPosition);
        }
        else {
            // In the fullscreen range the handle rises from the open Y to the fullscreen handle Y,
            // while X stays centred.
            Interpolator interpolatorY = mFullscreenDragInterpolatorY;
            Interpolator interpolatorX = mFullscreenDragInterpolatorX;

            float positionY = 1.0f - interpolatorY.getInterpolation(mCurrentPosition - 1.f);
            float positionX = 1.0f - interpolatorX.getInterpolation(mCurrentPosition - 1.f);

            // With open Y 1400 and fullscreen handle Y -100, position 1.5 gives 0.5 × 1500 - 100 =
            // 650.
            positionY *= mOpenPositionDimen - mFullscreenPositionHandleY;
            positionY += mFullscreenPositionHandleY;

            positionX = centerPosition;

            mDragHandle.setHandleY(positionY);
            mDragHandle.setHandleX(positionX);
        }

        mDragHandle.setCurrentPosition(mCurrentPosition);
        // The background follows the handle view's own Y and is pinned to the left edge.
        mBackground.setY(mDragHandle.getY());
        mBackground.setX(0f);
    }

    /**
     * Recomputes pixel bounds from current heights, vertical margins and the navigation offset;
     * before layout the heights are zero, so the values are only final after the first layout
     * pass.
     */
    private void updateDimens() {
        int drawerMargin = 0;
        int closedMargin = 0;

        if(mDrawerView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            drawerMargin = ((ViewGroup.MarginLayoutParams) mDrawerView.getLayoutParams()).bottomMargin
                    + ((ViewGroup.MarginLayoutParams) mDrawerView.getLayoutParams()).topMargin;
        }
        if(mDragHandle.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            closedMargin = ((ViewGroup.MarginLayoutParams) mDragHandle.getLayoutParams()).bottomMargin
                    + ((ViewGroup.MarginLayoutParams) mDragHandle.getLayoutParams()).topMargin;
        }

        // Without a provider the fullscreen handle sits at Y 0; with one it sits its own height
        // above the top edge.
        if(mFullscreenHandlePosition == null) {
            mFullscreenPositionHandleX = 0;
            mFullscreenPositionHandleY = 0;
        }
        else {
            mFullscreenPositionHandleX = mFullscreenHandlePosition.getX();
            mFullscreenPositionHandleY = -mDragHandle.getHeight();
        }

        mScreenWidthDimen = DisplayUtilities.getScreenWidth(mActivity);
        mScreenHeightDimen = DisplayUtilities.getScreenHeight(mActivity);
        // E.g. screen height 2000, a 600 px drawer with no margins and offset 126 give open Y
        // 1274; a 100 px handle gives closed Y 1774.
        mOpenPositionDimen = getBottomOffset(mDrawerView.getHeight() + drawerMargin + mSystemUiOffset);
        mClosedPositionDimen = getBottomOffset(mDragHandle.getHeight() + closedMargin + mSystemUiOffset);
        mFullscreenPositionDimen = 0;
    }

    /**
     * Moves the backstack listener from the old fragment to the new one; null only detaches.
     */
    public void setFullscreenFragment(MasterFragment fragment) {
        if(mFullscreenFragment != null)
            mFullscreenFragment.backStackUpdatedEvent.deregister(mOnFullscreenFragmentBackstackUpdated);

        mFullscreenFragment = fragment;

        if(mFullscreenFragment != null)
            mFullscreenFragment.backStackUpdatedEvent.register(mOnFullscreenFragmentBackstackUpdated);
    }

    /**
     * position must not be null, because getX is read at once. The handle moves now only when no
     * animation runs; otherwise the next animation frame uses the new target.
     */
    public void setFullscreenHandlePosition(FullscreenHandlePositionProvider position) {
        mFullscreenHandlePosition = position;
        mFullscreenPositionHandleX = mFullscreenHandlePosition.getX();
        mFullscreenPositionHandleY = -mDragHandle.getHeight();

        if(mAnimator == null) {
            updateDragHandlePosition(1);
        }
    }

    /**
     * Stores the target first, so getState reports it at once; as the position moves, updateState
     * rewrites mState from the rounded position.
     */
    private void setState(@DrawerState int state, float direction) {
        mState = state;
        animateToPosition(state, direction);
    }

    /**
     * Does nothing when already in that state; otherwise the signed difference, e.g. 2 - 0 = 2,
     * becomes the animation direction.
     */
    public void moveToState(@DrawerState int state) {
        int direction = state - mState;

        if(direction != 0) {
            setState(state, direction);
        }
    }

    public int getState() {
        return mState;
    }

    public float getPosition() {
        return mCurrentPosition;
    }


    public DrawerDragHandle getDragHandle() {
        return mDragHandle;
    }

    public View getDrawerView() {
        return mDrawerView;
    }

    public View getFullscreenView() {
        return mFullscreenView;
    }

    /**
     * Rounds to the nearest state with halves going up: 1.49 gives open, 1.5 gives fullscreen and
     * 0.5 gives open.
     */
    private void updateState() {
        int roundedPosition = round(mCurrentPosition);

        if(roundedPosition < STATE_DRAWER_OPEN) {
            roundedPosition = STATE_CLOSED;
        }
        else if(roundedPosition >= STATE_FULLSCREEN_OPEN) {
            roundedPosition = STATE_FULLSCREEN_OPEN;
        }
        else {
            roundedPosition = STATE_DRAWER_OPEN;
        }

        mState = roundedPosition;
    }

    /**
     * The drawer is visible up to just below fullscreen, the fullscreen view above open, and both
     * in between; the closed case is overridden in updateDrawerPositions.
     */
    private void updateVisibility() {
        if(mCurrentPosition <= STATE_CLOSED) {
            mDrawerView.setVisibility(View.VISIBLE);
            mFullscreenView.setVisibility(View.VISIBLE);
        }
        else if(mCurrentPosition > STATE_CLOSED && mCurrentPosition < STATE_DRAWER_OPEN) {
            mDrawerView.setVisibility(View.VISIBLE);
            mFullscreenView.setVisibility(View.INVISIBLE);
        }
        else if(mCurrentPosition == STATE_DRAWER_OPEN) {
            mDrawerView.setVisibility(View.VISIBLE);
            mFullscreenView.setVisibility(View.INVISIBLE);
        }
        else if(mCurrentPosition > STATE_DRAWER_OPEN && mCurrentPosition < STATE_FULLSCREEN_OPEN) {
            mDrawerView.setVisibility(View.VISIBLE);
            mFullscreenView.setVisibility(View.VISIBLE);
        }
        else if(mCurrentPosition >= STATE_FULLSCREEN_OPEN) {
            mDrawerView.setVisibility(View.INVISIBLE);
            mFullscreenView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isDrawerOpenClickOpensFullscreen() {
        return mDrawerOpenClickOpensFullscreen;
    }

    public void setDrawerOpenClickOpensFullscreen(boolean drawerOpenClickOpensFullscreen) {
        this.mDrawerOpenClickOpensFullscreen = drawerOpenClickOpensFullscreen;
    }

    /**
     * Detaches from system UI updates and position listeners and drops all view references; other
     * methods touch those views, so the controller cannot be used afterwards.
     */
    public void clear() {
        DisplayUtilities.SYSTEM_UI_UPDATED.deregister(mOnSystemUiUpdated);
        mOnSystemUiUpdated = null;
        if(mAnimator != null) {
            // Listeners are removed before cancel, because cancel also triggers onAnimationEnd,
            // which would touch the views nulled below.
            mAnimator.removeAllUpdateListeners();
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
        mActivity = null;
        mDragHandle = null;
        mDrawerView = null;
        mFullscreenView = null;
        mBackground = null;
        mClosedToOpenInterpolator = null;
        mOpenToFullscreenInterpolator = null;
        mClosedToOpenDragInterpolator = null;
        mOpenToClosedDragInterpolator = null;
        mFullscreenDragInterpolatorX = null;
        mFullscreenDragInterpolatorY = null;
        mAnimator = null;
        mDrawerTouchListener = null;
        mFullscreenHandlePosition = null;
        mFullscreenFragment = null;
        mOnFullscreenFragmentBackstackUpdated = null;
        mSystemUiAnimator = null;
        DRAWER_POSITION_UPDATED.clear();
    }

    /**
     * Touch listener for child views: it consumes the down and, once a vertical drag passes
     * passthroughDistance, replays the gesture into the handle listener so the drawer can be
     * dragged from the view.
     */
    private class DrawerTouchListenerPassThrough extends ExtendedTouchListener {

        /**
         * Reads a dimension through mActivity, so a new instance needs the controller before clear
         * nulls it.
         */
        private int passthroughDistance = mActivity.getResources().getDimensionPixelSize(R.dimen.drawer_drag_passthrough_distance);

        private int mStartX;
        private int mStartY;
        /**
         * System UI offset at the down; a change during the gesture cancels the forwarded stream.
         */
        private int mStartUiOffset;

        /**
         * Times of the original down, reused for the synthesized down and cancel events.
         */
        private long mDownTime;
        private long mEventTime;

        /**
         * True once this gesture has been forwarded to the handle listener.
         */
        private boolean mStartedPassthrough;

        private Action<Void> mOnClickAction;

        public DrawerTouchListenerPassThrough(Context context) {
            super(context);
        }

        public DrawerTouchListenerPassThrough(Context context, Action<Void> onClickListener) {
            this(context);
            mOnClickAction = onClickListener;
        }

        @Override
        public void onClick() {
            super.onClick();
            if(mOnClickAction != null)
                mOnClickAction.invoke(null);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
                if(event.getAction() == MotionEvent.ACTION_DOWN) {

                    super.onTouch(v, event);

                    // While another forwarded stream is active, this down is not consumed.
                    if(mPassthroughActive) {
                        consumed = false;
                    }
                    else {
                        mStartedPassthrough = false;

                        mStartX = (int) event.getRawX();
                        mStartY = (int) event.getRawY();

                        mDownTime = event.getDownTime();
                        mEventTime = event.getEventTime();

                        mStartUiOffset = mSystemUiOffset;

                        // A down on the background goes to the handle listener at once, without
                        // waiting for the drag threshold.
                        if(v == mBackground) {
                            mDrawerTouchListener.onTouch(v, event, true);
                        }
                        // Consuming the down keeps the rest of the gesture coming to this view.
                        consumed = true;
                    }
                }
                else if(mSystemUiOffset != mStartUiOffset && event.getAction() == MotionEvent.ACTION_MOVE) {
                    mPassthroughActive = false;

                    MotionEvent cancelEvent = MotionEvent.obtain(mDownTime, mEventTime,
                            MotionEvent.ACTION_CANCEL, event.getRawX(), event.getRawY(), 0);

                    mDrawerTouchListener.onTouch(v, cancelEvent, true);
                    super.onTouch(v, cancelEvent);

                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                else {
                    // Vertical travel since the down, in raw screen pixels.
                    float distanceY = Math.abs(mStartY - event.getRawY());

                    // A start Y of 0 is treated as no recorded down and is seeded from this
                    // event's view-local Y.
                    if(mStartY == 0) {
                        mStartY = (int) event.getY();
                    }
                    else if(!mPassthroughActive && distanceY > passthroughDistance && mDrawerTouchListener != null) {

                        MotionEvent downEvent = MotionEvent.obtain(mDownTime, mEventTime,
                                MotionEvent.ACTION_DOWN, event.getRawX(), event.getRawY(), 0);

                        mDrawerTouchListener.onTouch(v, downEvent, true);

                        mStartedPassthrough = true;
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    // The end or cancel of a forwarded gesture releases the parent and is passed
                    // on.
                    if(event.getAction() == MotionEvent.ACTION_UP && mStartedPassthrough) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        mDrawerTouchListener.onTouch(v, event, true);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_CANCEL && mStartedPassthrough) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        mDrawerTouchListener.onTouch(v, event, true);
                    }
                    else if(mPassthroughActive && event.getAction() != MotionEvent.ACTION_DOWN) {
                        mDrawerTouchListener.onTouch(v, event, true);
                    }
                    super.onTouch(v, event);

                }

        // Only a consumed down returns true; every later event reports false.
        return consumed;
        }
    }

    /**
     * Turns handle drags into positions, settles them on release or cancel, and maps swipes and
     * clicks to state changes. Direct and forwarded events share its fields, so only one stream is
     * followed at a time.
     */
    private class DrawerHandleTouchListener extends ExtendedTouchListener {

        /**
         * Set by a cancel; later events are swallowed until the next fresh stream's down clears
         * it.
         */
        private boolean mCancelled;

        private boolean mActiveEventStream;

        /**
         * Sign of the first move, positive when the finger went up; it decides release targets and
         * the handle interpolator.
         */
        private float mDirection;

        private float startY = 0;
        /**
         * Gap between the finger's raw Y and the handle's Y; the resistance below grows it so the
         * handle can lag the finger.
         */
        private float offset = 0;
        /**
         * Raw Y of the previous event, used for move deltas and the first direction.
         */
        private float lastY = 0.f;

        /**
         * State at the start of the stream, used by click and swipe handling.
         */
        private int mStartState;

        private View mStartView;

        /**
         * True if a touch arrived during an animation; swipes are then ignored and the release
         * snaps to the nearest state.
         */
        private boolean mWasAnimated;

        private DrawerHandleTouchListener(Context context) {
            super(context);
        }

        @Override
        public void onSwipeTop() {
            super.onSwipeTop();
            if(!mWasAnimated) {
                int flooredPosition = floor(mCurrentPosition);

                // A short upward swipe from closed that lands just past 1, e.g. at 1.05, still
                // only opens the drawer instead of going fullscreen.
                if(mCurrentPosition < 1.1 && mStartState == STATE_CLOSED) {
                    flooredPosition = STATE_CLOSED;
                }

                switch (flooredPosition) {
                    case STATE_CLOSED:
                        setState(STATE_DRAWER_OPEN, 1);
                        break;
                    case STATE_DRAWER_OPEN:
                        setState(STATE_FULLSCREEN_OPEN, 1);
                        break;
                    case STATE_FULLSCREEN_OPEN:
                        setState(STATE_FULLSCREEN_OPEN, 1);
                        break;
                }
            }
        }

        @Override
        public void onSwipeBottom() {
            super.onSwipeBottom();
            if(!mWasAnimated) {
                // Ceiling sends any position to the state below its next whole value: 0.4 and
                // exactly 1 close, 1.3 returns to open.
                int roundedPosition = ceil(mCurrentPosition);

                switch (roundedPosition) {
                    case STATE_CLOSED:
                        setState(STATE_CLOSED, -1);
                        break;
                    case STATE_DRAWER_OPEN:
                        setState(STATE_CLOSED, -1);
                        break;
                    case STATE_FULLSCREEN_OPEN:
                        setState(STATE_DRAWER_OPEN, -1);
                        break;
                }
            }
        }

        @Override
        public void onClick(MotionEvent event) {

            super.onClick(event);

            // Acts only when the stream started on the handle and the click ends inside it.
            if(mStartView != null && mStartView == mDragHandle && ViewUtilities.isEventInsideView(event, mDragHandle)) {
                // A fullscreen fragment with backstack entries pops one instead of changing state.
                if(mFullscreenFragment != null && mFullscreenFragment.getBackstackCount() > 0) {
                    mFullscreenFragment.popBackStack();
                }
                else {
                    switch (mStartState) {
                        case STATE_CLOSED:
                            setState(STATE_DRAWER_OPEN, 0);
                            break;
                        case STATE_DRAWER_OPEN:
                            if(mDrawerOpenClickOpensFullscreen)
                                setState(STATE_FULLSCREEN_OPEN, 0);
                            else
                                setState(STATE_CLOSED, 0);
                            break;
                        case STATE_FULLSCREEN_OPEN:
                            setState(STATE_DRAWER_OPEN, 0);
                            break;
                    }
                }
            }
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            return onTouch(v, event, false);
        }

        /**
         * passthrough marks events forwarded by a child listener; dropped events return false.
         */
        public boolean onTouch(final View v, final MotionEvent event, boolean passthrough) {
            boolean consumed = false;

            // Any touch during a state animation is dropped and marks the stream as interrupted.
            if(mAnimator != null) {
                Log.v(TAG, "Touch ignored: animator != null");
                mWasAnimated = true;
            }
            else if(passthrough && !mPassthroughActive && mActiveEventStream && event.getAction() != MotionEvent.ACTION_UP) {
                Log.v(TAG, "Touch ignored: passthrough && !mPassthroughActive && mActiveEventStream");
            }
            else if(mStartView != null && mStartView != v && event.getAction() != MotionEvent.ACTION_UP) {
                Log.v(TAG, "Touch ignored: mStartView != null && mStartView != v ");
            }
            else {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.v(TAG, "Touch stream started, with state: " + mStartState + ", and position: " + mCurrentPosition + ", passthrough:" + passthrough + ", event:" + mActiveEventStream);
                    // Initialises a stream only when none is active.
                    if(!mPassthroughActive && !mActiveEventStream) {
                        startY = mDragHandle.getY();
                        // Keeps the grab point, e.g. a down at raw Y 1950 on a handle at 1900
                        // gives offset 50.
                        offset = event.getRawY() - mDragHandle.getY();
                        mDirection = 0;
                        mStartState = mState;
                        mCancelled = false;
                        mActiveEventStream = true;
                        mWasAnimated = false;
                        updateDimens();
                        mStartView = v;
                    }
                    mPassthroughActive = passthrough;
                }
                else if(mDirection == 0) {
                    // The first event after the down fixes the direction, e.g. down at 1500 then a
                    // move at 1480 gives +20, upward.
                    mDirection = lastY - event.getRawY();
                }

                if(mCancelled) {
                    consumed = true;
                }
                else {
                    // Candidate handle Y, clamped between the fullscreen handle Y and the closed
                    // Y.
                    float positionY = event.getRawY() - offset;

                    if(positionY > mClosedPositionDimen) {
                        positionY = mClosedPositionDimen;
                    }

                    if(positionY < mFullscreenPositionHandleY) {
                        positionY = mFullscreenPositionHandleY;
                    }

                    float deltaY = event.getRawY() - lastY;

                    // Each move adds resistance × delta to offset, so the handle follows only the
                    // rest: at 0.7 a 100 px move shifts it 30 px. Above the open line the factor
                    // falls as (Y/open)^10, e.g. at half the open Y it is 0.7 × 0.5^10 ≈ 0.0007
                    // and the handle tracks almost fully.
                    if(event.getAction() != MotionEvent.ACTION_DOWN) {

                        float resistance = 0.7f;

                        if(positionY <= mOpenPositionDimen) {
                            float percentage = (positionY / mOpenPositionDimen);

                            resistance = (float) (resistance * Math.pow(percentage, 10));

                            if(resistance < 0) {
                                resistance = 0;
                            }
                        }

                        offset = offset + (deltaY * resistance);

                        positionY = event.getRawY() - offset;
                    }

                    // Below the open line the handle Y maps linearly onto 0..1: open 1400, closed
                    // 1900 and Y 1650 give 1 - 250/500 = 0.5.
                    if(positionY > mOpenPositionDimen) {
                        positionY = positionY - mOpenPositionDimen;
                        float range = Math.abs(mOpenPositionDimen - mClosedPositionDimen);

                        positionY = positionY / range;

                        positionY = 1.f - positionY;

                        setCurrentPosition(positionY);
                    }
                    else {
                        // Above it the Y maps onto 1..2: fullscreen handle Y -100, open 1400 and Y
                        // 650 give 1 + (1 - 750/1500) = 1.5.
                        positionY = positionY - mFullscreenPositionHandleY;
                        float rangeY = Math.abs(mFullscreenPositionHandleY - mOpenPositionDimen);

                        positionY = positionY / rangeY;

                        positionY = 1.f - positionY;

                        setCurrentPosition(1.f + positionY);
                    }

                    if(event.getAction() == MotionEvent.ACTION_UP) {

                        float endPosition = round(mCurrentPosition);

                        // Past 1.3 moving up goes fullscreen and below 0.75 moving down closes,
                        // overriding rounding: 1.35 upward gives 2 where rounding gives 1, and 0.7
                        // downward gives 0 where rounding gives 1.
                        if(mCurrentPosition > 1.3 && mDirection > 0) {
                            endPosition = STATE_FULLSCREEN_OPEN;
                        }

                        if(mCurrentPosition < 0.75 && mDirection < 0) {
                            endPosition = STATE_CLOSED;
                        }

                        Log.v(TAG, "Touch stream ended, animating to target: " + endPosition + ", passthrough:" + mPassthroughActive + ", event:" + mActiveEventStream);

                        // If an animation interrupted the stream, the release ignores direction
                        // and snaps to the nearest state.
                        if(mWasAnimated) {
                            animateToPosition(round(mCurrentPosition), 0f);
                        }
                        else {
                            animateToPosition((int) endPosition, mDirection);
                        }
                        mActiveEventStream = false;
                        mPassthroughActive = false;
                        updateDragHandlePosition(mDirection);

                        lastY = event.getRawY();

                        // If the base listener reports a swipe or click from this up, those
                        // handlers call setState, which replaces the animation started above.
                        super.onTouch(v, event);

                        consumed = true;
                        mStartView = null;
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // A cancel reverts to the nearest state and marks the stream so its
                        // remaining events are swallowed.
                        Log.v(TAG, "Touch stream cancelled, reverting to state: " + round(mCurrentPosition) + ", passthrough:" + mPassthroughActive + ", event:" + mActiveEventStream);
                        mCancelled = true;

                        if(mWasAnimated) {
                            animateToPosition(round(mCurrentPosition), 0f);
                        }
                        else {
                            animateToPosition(round(mCurrentPosition), mDirection);
                        }

                        mActiveEventStream = false;
                        mPassthroughActive = false;

                        consumed = true;
                        mStartView = null;
                    } else {
                        // Downs and moves redraw the handle and record lastY for the next delta.
                        updateDragHandlePosition(mDirection);

                        lastY = event.getRawY();

                        super.onTouch(v, event);

                        consumed = true;
                    }
                }
            }

            return consumed;
        }

    }

    private class FragmentBackstackAction implements Action<Integer> {
        @Override
        public void invoke(Integer integer) {

        }
    }

    protected static float clamp(float value, int min, int max) {
        if(value < min)
            value = min;

        if(value > max)
            value = max;

        return value;
    }

    protected static int clamp(int value, int min, int max) {
        if(value < min)
            value = min;

        if(value > max)
            value = max;

        return value;
    }

    /**
     * Math.round rounds halves up, so 0.5 gives 1 and 1.5 gives 2; ceil and floor below are
     * clamped the same way to a whole state from closed to fullscreen.
     */
    protected static int round(float value) {
        return clamp(Math.round(value), STATE_CLOSED, STATE_FULLSCREEN_OPEN);
    }

    protected static int ceil(float value) {
        return clamp((int) Math.ceil(value), STATE_CLOSED, STATE_FULLSCREEN_OPEN);
    }

    protected static int floor(float value) {
        return clamp((int) Math.floor(value), STATE_CLOSED, STATE_FULLSCREEN_OPEN);
    }
}
