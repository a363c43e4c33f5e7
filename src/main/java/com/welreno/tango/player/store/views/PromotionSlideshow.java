/*
 * Displays the promotions stored in Realm as a horizontal, one-page-at-a-time carousel that starts
 * midway through a huge position range and maps each pager position to a promotion by taking it
 * modulo the list size. The constructor builds the pager, loads promotions at once and reloads
 * them each time PromotionManager reports loading completed. Each load replaces the list,
 * refreshes the adapter and index dots, and publishes the visible promotion through the change
 * event. A Timer advances one page every transition delay, and touch input stops and restarts it.
 * close() deregisters the loader, cancels the timer and nulls the fields that the background tasks
 * check before acting.
 */
package com.welreno.tango.player.store.views;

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
import com.welreno.tango.player.model.browse.Promotion;
import com.welreno.tango.player.model.browse.managers.PromotionManager;
import com.welreno.tango.player.store.adapters.PromotionSlideshowAdapter;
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

/**
 * Auto-advancing, endlessly scrolling slideshow of store promotions
 *
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class PromotionSlideshow {
    // Fired each time a finger lifts from the slideshow, before auto-advance is rescheduled.
    public static final Event<Void> PROMOTION_SLIDESHOW_SWIPED = new Event<>();
    // Carries the promotion that is now centred, so listeners can show its title and description.
    private final Event<Promotion> VISIBLE_PROMOTION_CHANGED = new Event<>();
    private Activity mActivity;
    private int mWidth, mHeight;
    private SlideshowRecyclerViewPager mSlideshow;
    private SlideshowTouchListener mSlideshowTouchListener;
    private PromotionSlideshowAdapter mAdapter;
    private SelectedPromotionChangeListener mPageChangeListener;
    private LinearLayout mPromotionsIndexLayout;
    private Action<Promotion> mOnItemClick;
    private List<Promotion> mPromotions;
    private ViewGroup.LayoutParams mLayoutParams;
    private int mTransitionDelay;
    private int mAfterSwipeTransitionDelay;
    private boolean mTransitionPaused;
    private SlideshowRecyclerViewPager viewPager;
    private boolean disableIndexView = true;
    // Reloads promotions; it runs once from the constructor and again on each
    // LOADING_PROMOTIONS_COMPLETED event, which may arrive off the UI thread, so the work is
    // posted to it.
    private Action<Void> mLoadPromotionsAction = new Action<Void>() {
        @Override
        public void invoke(Void invokedBy) {
            if(mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the posted runnable because close() may have run
                        // between posting and running.
                        if (mActivity == null) {
                            return;
                        }
                        Realm realm = Realm.getDefaultInstance();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Results are sorted by the "order" field, so list index matches
                                // display order.
                                RealmResults<Promotion> promotions = realm.where(Promotion.class)
                                        .findAll()
                                        .sort("order");

                                mPromotions = new ArrayList<>();

                                for (Promotion promotion : promotions) {
                                    // copyFromRealm makes detached copies, which stay readable
                                    // after realm.close() below.
                                    mPromotions.add(realm.copyFromRealm(promotion));
                                }
                            }
                        });
                        realm.close();
                        // Adapter and dots are refreshed only after mPromotions has been replaced,
                        // since both use its size.
                        mAdapter.updatePromotions();
                        setupPromotionIndexLayout();

                        /*
                        This makes sure the title and description get set to the soon to be
                        displayed promotion info
                         */
                        if (mPromotions.size() != 0) {
                            // Same modulo mapping as the page listener; with 4 promotions and the
                            // start position 1073741823, 1073741823 % 4 gives index 3.
                            int real = viewPager.getCurrentPosition() % mPromotions.size();
                            VISIBLE_PROMOTION_CHANGED.invoke(mPromotions.get(real));
                        }
                    }
                });
            }
        }
    };

    /**
     * Builds the slideshow into the given holder and starts loading the promotions
     *
     * @param activity the hosting activity
     */
    public PromotionSlideshow(final Activity activity, ViewGroup slideshowHolder,
                              LinearLayout promotionsIndexLayout) {
        mActivity = activity;
        mPromotionsIndexLayout = promotionsIndexLayout;

        //slide height is half the screen width
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        mWidth = metrics.widthPixels;
        // A 1080-pixel-wide screen gives a 540-pixel slide height.
        mHeight = (mWidth / 2);

        //define the layout params based on the reported display size
        mLayoutParams = new ViewGroup.LayoutParams(-1, mHeight);

        mPageChangeListener = new SelectedPromotionChangeListener();
        mTransitionDelay = 5000;
        // With the 5000 ms step, the first advance after construction or a swipe comes after 10000
        // ms, and later ones follow every 5000 ms.
        mAfterSwipeTransitionDelay = mTransitionDelay * 2;

        // Starts empty so size checks work before the first load completes.
        mPromotions = new ArrayList<>();

        // The pager and adapter must exist before the load, which calls mAdapter and viewPager.
        addSlideshow(slideshowHolder);
        mLoadPromotionsAction.invoke(null);
        PromotionManager.LOADING_PROMOTIONS_COMPLETED.register(mLoadPromotionsAction);

        //keeps the slideshow height at half the screen width; stops itself once the slideshow is closed
        new OrientationEventListener(mActivity) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (mActivity == null) {
                    disable();
                } else if (mSlideshow != null) {
                    DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
                    mSlideshow.getLayoutParams().height = (metrics.widthPixels / 2);
                }
            }
        }.enable();
    }

    // Must be called when the slideshow is discarded; until then the event registration and the
    // Timer thread keep running.
    public void close() {
        PromotionManager.LOADING_PROMOTIONS_COMPLETED.deregister(mLoadPromotionsAction);
        if(mSlideshow != null) {
            mSlideshow.setOnClickListener(null);
            mSlideshow.setOnTouchListener(null);
            mSlideshow.removeOnPageChangedListener(mPageChangeListener);
        }
        if(mSlideshowTouchListener != null) {
            // The current task and its Timer thread are both cancelled.
            mSlideshowTouchListener.slideshowLoop.cancel();
            mSlideshowTouchListener.slideshowTimer.cancel();
        }
        // Background tasks test mActivity and return early once it is null, so clearing it stops
        // pending advances from posting.
        mActivity = null;
        mAdapter = null;
        mSlideshow = null;
        mPromotionsIndexLayout = null;
        mPromotions = null;
    }

    private void addSlideshow(ViewGroup slideshowHolder) {
        // Any previous content of the holder is replaced, leaving only the pager.
        slideshowHolder.removeAllViews();
        viewPager = build();
        slideshowHolder.addView(viewPager);
    }

    // Only the newly registered action gets the immediate delivery; existing listeners are not
    // re-notified.
    public void registerForPromotionChangeEvent(Action<Promotion> action) {
        VISIBLE_PROMOTION_CHANGED.register(action);

        //immediately deliver the currently visible promotion
        if (mPromotions.size() != 0) {
            int real = viewPager.getCurrentPosition() % mPromotions.size();
            action.invoke(mPromotions.get(real));
        }
    }

    public void deregisterForPromotionChangeEvent(Action<Promotion> action) {
        VISIBLE_PROMOTION_CHANGED.deregister(action);
    }

    /**
     * Instantiates and binds the slideshow (returning the view to be rendered)
     *
     * @return the generated slideshow
     */
    public SlideshowRecyclerViewPager build() {
        // Sets mSlideshow and mAdapter as a side effect; addSlideshow also keeps the returned view
        // in viewPager.
        mSlideshow = new SlideshowRecyclerViewPager(mActivity);
        LinearLayoutManager layout = new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false);
        mSlideshow.setLayoutManager(layout);
        // Single-page fling limits each swipe to one page, which matches the page listener's
        // one-step filter.
        mSlideshow.setSinglePageFling(true);
        mAdapter = new PromotionSlideshowAdapter(mActivity, this);
        mSlideshow.setAdapter(mAdapter);
        mSlideshow.setBackground(null);

        DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        mSlideshow.setLayoutParams(new LinearLayout.LayoutParams(-1, metrics.widthPixels / 2));

        // Creating the touch listener also schedules the auto-advance timer.
        mSlideshowTouchListener = new SlideshowTouchListener(mActivity, mSlideshow);
        mSlideshow.setOnTouchListener(mSlideshowTouchListener);
        //start in the middle so the carousel can scroll in both directions
        mSlideshow.scrollToPosition(Integer.MAX_VALUE / 2);
        mSlideshow.addOnPageChangedListener(mPageChangeListener);

        setupPromotionIndexLayout();
        return mSlideshow;
    }

    @SuppressWarnings("WeakerAccess")
    public int getHeight() {
        return mHeight;
    }

    // The layout is always cleared; dots are rebuilt only when promotions exist and
    // disableIndexView is false.
    private void setupPromotionIndexLayout() {
        mPromotionsIndexLayout.removeAllViews();

        if (mPromotions.size() != 0 && !disableIndexView) {
            int realPosition = mSlideshow.getCurrentPosition() % mPromotions.size();
            int diameter = mActivity.getResources().getDimensionPixelSize(R.dimen.store_promo_index_wh);
            int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.store_promo_index_margin);
            for (int i = 0; i < mPromotions.size(); i++) {
                LinearLayout.LayoutParams pageIndexParams = new LinearLayout.LayoutParams(diameter, diameter);
                // Half the margin on each side gives a full margin between neighbouring dots.
                pageIndexParams.setMargins(margin / 2, margin, margin / 2, margin);
                View currentPageIndicator = new View(mActivity);
                currentPageIndicator.setLayoutParams(pageIndexParams);
                currentPageIndicator.setBackgroundResource(R.drawable.circle);
                mPromotionsIndexLayout.addView(currentPageIndicator);
                // The dot for the visible promotion stays opaque; the rest are dimmed to half
                // alpha.
                if(realPosition != i) {
                    currentPageIndicator.setAlpha(0.5f);
                }
            }
            mPromotionsIndexLayout.requestLayout();
            Log.e("CC", mPromotionsIndexLayout.getChildCount() + "");
        }
    }

    // Only changes the alpha of existing dots, assuming child order matches promotion order.
    private void updatePromotionIndexLayout(int realPosition) {
        if (mPromotions.size() != 0) {
            for(int i = 0; i < mPromotionsIndexLayout.getChildCount(); i++) {
                View indicator = mPromotionsIndexLayout.getChildAt(i);
                if(realPosition == i) {
                    indicator.setAlpha(1f);
                } else {
                    indicator.setAlpha(0.5f);
                }
            }
        }
    }

    /**
     * Registers a handler for the slideshow's click function
     *
     * @param action function to call as an Action when a promotion is clicked
     */
    public void setOnItemClick(Action<Promotion> action) {
        mOnItemClick = action;
    }

    // The global PROMOTION_SELECTED event fires first, then the optional click handler.
    public void promotionClicked(Promotion promotion) {
        Promotion.PROMOTION_SELECTED.invoke(promotion);
        if (mOnItemClick != null)
            mOnItemClick.invoke(promotion);
    }

    // Differs from promotionClicked only in raising PROMOTION_ACTION_SELECTED; the same click
    // handler runs.
    public void promotionCallToActionClicked(Promotion promotion) {
        Promotion.PROMOTION_ACTION_SELECTED.invoke(promotion);
        if (mOnItemClick != null)
            mOnItemClick.invoke(promotion);
    }

    public List<Promotion> getPromotions() {
        return mPromotions;
    }

    // The timer keeps running while paused; each tick just skips the scroll.
    public void setTransitionPaused(boolean paused) {
        mTransitionPaused = paused;
    }

    private class SelectedPromotionChangeListener
            implements RecyclerViewPager.OnPageChangedListener {

        @Override
        public void OnPageChanged(int oldPosition, int newPosition) {
            //only react to single-page moves
            if (Math.abs(oldPosition - newPosition) <= 1) {
                if (mPromotions.size() != 0) {
                    //arithmetic to get the real position
                    int real = newPosition % mPromotions.size();
                    VISIBLE_PROMOTION_CHANGED.invoke(mPromotions.get(real));
                    updatePromotionIndexLayout(real);
                }
            }
        }
    }

    // Owns the auto-advance Timer; a cancelled java.util.Timer cannot schedule again, so each
    // restart creates a new Timer and TimerTask.
    private class SlideshowTouchListener implements View.OnTouchListener {
        TimerTask slideshowLoop;
        Timer slideshowTimer;
        Activity activity;
        SlideshowRecyclerViewPager viewPager;

        SlideshowTouchListener(Activity activityIn, SlideshowRecyclerViewPager viewPagerIn) {
            activity = activityIn;
            viewPager = viewPagerIn;
            slideshowLoop = new TimerTask() {
                @Override
                public void run() {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Advancing is skipped when there is exactly one promotion or
                                // transitions are paused.
                                if (mPromotions.size() != 1 && !mTransitionPaused) {
                                    viewPager.smoothScrollToPosition(viewPager.getCurrentPosition() + 1);
                                }
                            }
                        });
                    }
                }
            };

            slideshowTimer = new Timer();
            // Fixed-delay schedule: first run after 10000 ms, then every 5000 ms after the
            // previous run.
            slideshowTimer.schedule(slideshowLoop, mAfterSwipeTransitionDelay, mTransitionDelay);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            //restart auto-advance when the finger lifts, pause it while touching
            if (event.getAction() == MotionEvent.ACTION_UP) {
                slideshowTimer.cancel();
                slideshowTimer.purge();
                slideshowTimer = new Timer();
                slideshowLoop = new TimerTask() {
                    @Override
                    public void run() {
                        // Like the constructor's task, this one skips posting once close() has
                        // cleared the activity.
                        final Activity hostActivity = mActivity;
                        if (hostActivity == null) {
                            return;
                        }
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Also checks for the null list that close() leaves, before
                                // reading its size.
                                if (mPromotions != null && mPromotions.size() != 1 && !mTransitionPaused) {
                                    viewPager.smoothScrollToPosition(viewPager.getCurrentPosition() + 1);
                                }
                            }
                        });
                    }
                };
                // Listeners hear of the swipe before the new schedule starts.
                PROMOTION_SLIDESHOW_SWIPED.invoke();
                slideshowTimer.schedule(slideshowLoop, mAfterSwipeTransitionDelay, mTransitionDelay);
            } else {
                // Cancelling an already cancelled Timer is harmless, so repeated MOVE events do
                // nothing more.
                slideshowTimer.cancel();
                slideshowTimer.purge();
            }
            // Returning false lets the pager still handle the event, so swiping and clicks keep
            // working.
            return false;
        }
    }
}
