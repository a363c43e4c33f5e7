/*
 * Builds a horizontally paging, endlessly scrolling promotion banner inside a given holder view,
 * half as tall as the screen is wide, and fills it from the promotions stored in Realm. The
 * constructor builds the pager and loads promotions once, then loads them again each time
 * PromotionManager reports that loading is done. Page changes map the pager's large position back
 * to a list index and announce the visible promotion to the registered actions. A Timer moves the
 * pager forward one page at a time; touches stop it and restart it. close() deregisters the
 * loader, cancels the Timer and clears the references that pending tasks check.
 */
package com.welreno.holo.ui.store.views;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Promotion;
import com.welreno.holo.ui.store.adapters.PromotionSlideshowAdapter;
import com.welreno.tango.player.model.browse.managers.PromotionManager;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.views.SlideshowRecyclerViewPager;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PromotionSlideshow {

    //region Declarations
    public static final Event<Void> PROMOTION_SLIDESHOW_SWIPED = new Event<>();
    /**
     * Carries the promotion now shown; actions added through registerForPromotionChangeEvent
     * receive it.
     */
    private final Event<Promotion> VISIBLE_PROMOTION_CHANGED = new Event<>();
    private Activity mActivity;
    private PromotionSlideshowAdapter mAdapter;
    private SlideshowRecyclerViewPager mSlideshow;
    private LinearLayout mPromotionsIndexLayout;
    private List<Promotion> mPromotions;
    private int mWidth;
    private int mHeight;
    private ViewGroup.LayoutParams mLayoutParams;
    private SelectedPromotionChangeListener mPageChangeListener;
    private int mTransitionDelay;
    private int mAfterSwipeTransitionDelay;
    /**
     * build() sets this field, so it holds the same pager as mSlideshow; close() clears only
     * mSlideshow.
     */
    private SlideshowRecyclerViewPager mViewPager;
    /**
     * Checked on each timer tick, so pausing skips the scroll while the Timer keeps running.
     */
    private boolean mTransitionPaused;
    /**
     * Starts true and nothing in this class changes it; while it is true,
     * setupPromotionIndexLayout only clears the index layout.
     */
    private boolean disableIndexView = true;
    private OnPromotionClickListener mOnItemClick;
    private SlideshowTouchListener mSlideshowTouchListener;

    /**
     * Reloads the list on the UI thread; it runs once from the constructor and then after each
     * PromotionManager load until close() deregisters it.
     */
    private Action<Void> mLoadPromotionsAction = new Action<Void>() {

        @Override
        public void invoke(Void value) {
            if (mActivity != null) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because close() may run after this Runnable is posted and
                        // before it runs.
                        if (mActivity == null) {
                            return;
                        }
                        Realm realm = Realm.getDefaultInstance();
                        // Reads every stored promotion sorted by its order field, ascending by
                        // Realm's default.
                        RealmResults<Promotion> realmResults = realm.where(Promotion.class).findAll().sort("order");
                        mPromotions = new ArrayList<>();

                        for (Promotion promotion : realmResults) {
                            // copyFromRealm gives detached copies, so the list can still be read
                            // after the Realm is closed below.
                            mPromotions.add(realm.copyFromRealm(promotion));
                        }

                        realm.close();

                        mAdapter.updatePromotions();
                        setupPromotionIndexLayout();

                        if (mPromotions.size() != 0) {
                            // Maps the pager's large position to a list index: with the start
                            // position 1073741823 and 3 promotions, 1073741823 % 3 = 0, so the
                            // first promotion is shown.
                            int realPosition = mViewPager.getCurrentPosition() % mPromotions.size();
                            VISIBLE_PROMOTION_CHANGED.invoke(mPromotions.get(realPosition));
                        }
                    }
                });

            }
        }
    };

    //endregion

    //region Constructors

    public PromotionSlideshow(Activity activity, ViewGroup slideshowHolder, LinearLayout promotionsIndexLayout) {

        //region Initialization

        mActivity = activity;
        mPromotionsIndexLayout = promotionsIndexLayout;

        // The banner is half as tall as the screen is wide, e.g. a screen 1080 px wide gives 540
        // px.
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        mWidth = displayMetrics.widthPixels;
        mHeight = mWidth / 2;
        mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
        mPageChangeListener = new SelectedPromotionChangeListener();
        // Timer delays in milliseconds: 10000 ms before the first automatic advance, then one
        // advance every 5000 ms.
        mTransitionDelay = 5000;
        mAfterSwipeTransitionDelay = 10000;
        // Must be non-null before addSlideshow, because build ends in setupPromotionIndexLayout,
        // which reads the list size.
        mPromotions = new ArrayList<>();

        //endregion

        addSlideshow(slideshowHolder);

        // Shows whatever Realm already holds before any new load finishes.
        mLoadPromotionsAction.invoke(null);

        PromotionManager.LOADING_PROMOTIONS_COMPLETED.register(mLoadPromotionsAction);

        // Recomputes the height from the current width on each orientation reading, so the
        // half-width ratio holds after rotation.
        OrientationEventListener orientationEventListener = new OrientationEventListener(mActivity) {

            @Override
            public void onOrientationChanged(int orientation) {

                if (mActivity == null) {
                    // After close() the listener turns itself off at its next reading.
                    disable();

                } else {
                    if (mSlideshow != null) {
                        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
                        mSlideshow.getLayoutParams().height = metrics.widthPixels / 2;
                    }

                }
            }
        };

        orientationEventListener.enable();

    }

    /**
     * Runnables already posted to the UI thread see the cleared fields afterwards and return
     * without acting.
     */
    public void close() {
        PromotionManager.LOADING_PROMOTIONS_COMPLETED.deregister(mLoadPromotionsAction);

        if (mSlideshow != null) {
            mSlideshow.setOnClickListener(null);
            mSlideshow.setOnTouchListener(null);
            mSlideshow.removeOnPageChangedListener(mPageChangeListener);
        }

        if (mSlideshowTouchListener != null) {
            // Cancels the current task and its Timer thread.
            mSlideshowTouchListener.slideshowLoop.cancel();
            mSlideshowTouchListener.slideshowTimer.cancel();
        }

        mActivity = null;
        mAdapter = null;
        mSlideshow = null;
        mPromotionsIndexLayout = null;
        mPromotions = null;
    }

    //endregion

    //region Add Slideshow

    private void addSlideshow(ViewGroup slideshowHolder) {

        //region Adding the created slideshow to a ViewGroup

        slideshowHolder.removeAllViews();
        // build() assigns mSlideshow and returns it, so both fields hold the same pager.
        mViewPager = this.build();
        slideshowHolder.addView(mViewPager);

        //endregion

    }

    /**
     * Hands the new action the promotion shown now, so it does not wait for the next page change;
     * nothing is sent while the list is empty.
     */
    public void registerForPromotionChangeEvent(Action<Promotion> action) {

        VISIBLE_PROMOTION_CHANGED.register(action);

        if (mPromotions.size() != 0) {
            int realPosition = mViewPager.getCurrentPosition() % mPromotions.size();
            action.invoke(mPromotions.get(realPosition));
        }
    }

    public void deregisterForPromotionChangeEvent(Action<Promotion> action) {

        VISIBLE_PROMOTION_CHANGED.deregister(action);

    }

    //endregion

    //region Setup slideshow
    public SlideshowRecyclerViewPager build() {

        //region Initialization
        mSlideshow = new SlideshowRecyclerViewPager(mActivity);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity, LinearLayout.HORIZONTAL, false);
        mSlideshow.setLayoutManager(linearLayoutManager);
        // A fling moves at most one page.
        mSlideshow.setSinglePageFling(true);

        mAdapter = new PromotionSlideshowAdapter(mActivity, this);
        mSlideshow.setAdapter(mAdapter);
        mSlideshow.setBackground(null);

        DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
        mSlideshow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, displayMetrics.widthPixels / 2));

        // Creating the touch listener also starts the auto-advance Timer.
        mSlideshowTouchListener = new SlideshowTouchListener(mActivity, mSlideshow);
        mSlideshow.setOnTouchListener(mSlideshowTouchListener);

        // Start in the middle so the slideshow can be scrolled endlessly both ways
        mSlideshow.scrollToPosition(Integer.MAX_VALUE / 2);
        mSlideshow.addOnPageChangedListener(mPageChangeListener);
        //endregion

        this.setupPromotionIndexLayout();

        return mSlideshow;

    }

    public int getHeight() {
        // Half the width at construction time; the orientation listener resizes the view but
        // leaves this value unchanged.
        return mHeight;
    }

    //endregion

    //region Promotion Index Methods

    private void setupPromotionIndexLayout() {

        //region Initialization
        mPromotionsIndexLayout.removeAllViews();
        // The layout is cleared first, so no dots from an earlier list remain when this returns
        // early.
        if (mPromotions.size() == 0 || disableIndexView) {
            return;
        }

        // Uses the same modulo mapping as the loader to decide which dot is drawn fully opaque.
        int realPosition = mSlideshow.getCurrentPosition() % mPromotions.size();
        int size = mActivity.getResources().getDimensionPixelSize(R.dimen.store_promo_index_wh);
        int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.store_promo_index_margin);
        //endregion

        for (int i = 0; i < mPromotions.size(); i++) {

            //region Initializing view

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(size, size);
            // Half margins on the left and right add up to a full margin between neighbouring
            // dots.
            linearLayoutParams.setMargins(margin / 2, margin, margin / 2, margin);
            View view = new View(mActivity);
            view.setLayoutParams(linearLayoutParams);
            view.setBackgroundResource(R.drawable.circle);

            //endregion

            mPromotionsIndexLayout.addView(view);

            if (realPosition != i) {
                view.setAlpha(0.5f);
            }

        }

        //region Requesting layout

        mPromotionsIndexLayout.requestLayout();
        Log.e("CC",mPromotionsIndexLayout.getChildCount() + "");
        //endregion

    }

    /**
     * Restyles the existing dots instead of rebuilding them; it walks the layout's children, so it
     * does nothing when no dots were added.
     */
    private void updatePromotionIndexLayout(int realPosition) {

        //region Initialization

        if (mPromotions.size() == 0) {
            return;
        }

        //endregion

        //region Updating Views

        View view;
        for (int i = 0; i < mPromotionsIndexLayout.getChildCount(); i++) {

            view = mPromotionsIndexLayout.getChildAt(i);

            //region Checking if view is current index

            if (realPosition == i) {
                view.setAlpha(1f);
            } else {
                view.setAlpha(0.5f);
            }

            //endregion

        }
        //endregion

    }
    //endregion

    //region Listeners

    public void setOnItemClick(OnPromotionClickListener onItemClick) {
        mOnItemClick = onItemClick;
    }

    /**
     * Both click paths first fire their own static Promotion event, then call the same optional
     * listener.
     */
    public void promotionClicked(Promotion promotion) {
        Promotion.PROMOTION_SELECTED.invoke(promotion);

        if (mOnItemClick != null) {
            mOnItemClick.onClick(promotion);
        }
    }

    public void promotionCallToActionClicked(Promotion promotion) {
        Promotion.PROMOTION_ACTION_SELECTED.invoke(promotion);

        if (mOnItemClick != null) {
            mOnItemClick.onClick(promotion);
        }
    }

    public List<Promotion> getPromotions() {
        return mPromotions;
    }

    public void setTransitionPaused(boolean paused) {
        mTransitionPaused = paused;
    }


    //endregion

    //region Interfaces

    public interface OnPromotionClickListener {

        void onClick(Promotion promotion);

    }

    //endregion

    //region Private classes

    /**
     * Listener to keep track of the current promotion.
     */

    private class SelectedPromotionChangeListener implements RecyclerViewPager.OnPageChangedListener {

        @Override
        public void OnPageChanged(int oldPosition, int newPosition) {

            //region Checking if the user has swiped one index to the left, right or stayed on the main index

            if (Math.abs(oldPosition - newPosition) > 1) {
                return;
            }

            if (mPromotions.size() == 0) {
                return;
            }

            // E.g. 4 promotions at position 1073741827 give 1073741827 % 4 = 3, the last
            // promotion.
            int realPosition = newPosition % mPromotions.size();
            VISIBLE_PROMOTION_CHANGED.invoke(mPromotions.get(realPosition));
            updatePromotionIndexLayout(realPosition);

            //endregion

        }

    }

    /**
     * Any touch other than lifting the finger or a cancelled gesture stops auto-advance; either
     * restarts it after the longer after-swipe delay, and lifting also announces a swipe.
     */
    private class SlideshowTouchListener implements View.OnTouchListener {

        Activity activity;
        SlideshowRecyclerViewPager viewPager;
        Timer slideshowTimer;
        TimerTask slideshowLoop;

        SlideshowTouchListener(Activity activityIn, SlideshowRecyclerViewPager slideshowIn) {
            activity = activityIn;
            viewPager = slideshowIn;

            slideshowLoop = new TimerTask() {
                @Override
                public void run() {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // No advance after close() clears the list, when there is only one
                                // promotion, or while paused.
                                if (mPromotions == null || mPromotions.size() == 1 || mTransitionPaused) {
                                    return;
                                }

                                // Steps one pager position forward; OnPageChanged maps the new
                                // position back to a list index with modulo.
                                viewPager.smoothScrollToPosition(viewPager.getCurrentPosition() + 1);
                            }
                        });

                    }
                }
            };

            slideshowTimer = new Timer();
            slideshowTimer.schedule(slideshowLoop, mAfterSwipeTransitionDelay, mTransitionDelay);

        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled Timer cannot schedule again and a TimerTask can be scheduled only
                // once, so both are replaced before the restart.
                slideshowTimer.cancel();
                slideshowTimer.purge();

                slideshowTimer = new Timer();
                slideshowLoop = new TimerTask() {
                    @Override
                    public void run() {

                        if (mActivity == null) {
                            return;
                        }

                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if (mPromotions == null || mPromotions.size() == 1 || mTransitionPaused) {
                                    return;
                                }

                                viewPager.smoothScrollToPosition(viewPager.getCurrentPosition() + 1);
                            }
                        });

                    }

                };

                // Only a lifted finger counts as a swipe; a cancelled gesture restarts the timer
                // without announcing one.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    PROMOTION_SLIDESHOW_SWIPED.invoke();
                }

                slideshowTimer.schedule(slideshowLoop, mAfterSwipeTransitionDelay, mTransitionDelay);

            } else {
                // Cancelling a Timer that is already cancelled does nothing, so each move event
                // after the press repeats a no-op.
                slideshowTimer.cancel();
                slideshowTimer.purge();
            }

            // Returning false leaves the event to the pager, so swiping still works.
            return false;
        }

    }

    //endregion

}
