/*
 * Builds the store's browse screen: a horizontal pager of poses with filter tabs from
 * TabbedBrowseAdapter, under a collapsing header that holds the promotion slideshow. onViewCreated
 * installs StoreBrowseCollapsingBehaviour on the header, passing the drawer listener taken in
 * onAttach and the shared titleAlphaUpdate event. The behaviour fires that event on each offset
 * change, and ShadowScrollAction, registered from onStart to onStop, stores the value for getAlpha
 * and toggles the scroll shadow. Promotion changes recolour the parent store's background, and
 * character or promotion clicks push a detail fragment onto a MasterFragment parent.
 */
package com.welreno.tango.player.store.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welreno.holo.android.R;
import com.welreno.tango.player.core.MasterFragment;
import com.welreno.tango.player.drawer.controller.HoloDrawerDragController;
import com.welreno.tango.player.model.browse.Filter;
import com.welreno.tango.player.model.browse.Promotion;
import com.welreno.tango.player.model.browse.managers.PoseManager;
import com.welreno.tango.player.store.HoloStoreFragment;
import com.welreno.tango.player.store.adapters.TabbedBrowseAdapter;
import com.welreno.tango.player.store.views.PromotionSlideshow;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.UIAction;
import com.welreno.tango.player.views.KeyboardAutoCompleteEditText;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import io.realm.Realm;

public class StoreBrowseFragment extends StoreChildFragment implements HoloStoreFragment.TitleAlphaProvider {
    /**
     * Fired from onStart, but only when the view exists and the parent store reports itself open.
     */
    public static final Event<Void> STORE_MAIN_FRAGMENT_OPENED = new Event<>();

    private static final long SEARCH_BAR_ANIMATION_DURATION = 225;
    /**
     * Set in onAttach, before the view is built; it stays null when the context provides no drag
     * controller or that controller is null.
     */
    private View.OnTouchListener drawerTouchPassthrough;

    private Action<Float> setShadowAlphaAction;
    private Event<Float> titleAlphaUpdate = new Event<>();
    private float currentTitleAlpha;

    /**
     * The search bar's fade, kept so that a new fade can cancel one still running.
     */
    private Animator animator;
    private PromotionSlideshow promotionSlideshow;
    private UIAction<Promotion> promotionAction;
    private TabbedBrowseAdapter filterPagerAdapter;

    public StoreBrowseFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only contexts implementing the provider interface supply a passthrough listener.
        if (context instanceof HoloDrawerDragController.Provider) {
            HoloDrawerDragController dragHandler = ((HoloDrawerDragController.Provider) context).getDrawerDragController();
            if (dragHandler != null)
                drawerTouchPassthrough = dragHandler.getPassthroughListener();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with the slideshow in onViewCreated and deregistered in onDestroyView; it
        // runs on each promotion change.
        promotionAction = new UIAction<Promotion>(getActivity()) {
            @Override
            public void invokeOnUi(Promotion promotion) {
                Fragment parent = getParentFragment();
                // Only a HoloStoreFragment parent can take the background; under any other parent
                // the change is ignored.
                if (parent instanceof HoloStoreFragment) {
                    HoloStoreFragment storeParent = (HoloStoreFragment) parent;

                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    // The gradient runs from bottom-right to top-left, so the theme's bottom
                    // colour is listed first and its top colour second.
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.BR_TL);
                    // Promotions without a colour theme get a fixed two-colour gradient.
                    // Otherwise, OR-ing 0xFF into the top byte forces full alpha, so the theme
                    // colours are opaque whatever their own alpha byte holds.
                    if (promotion.getColorTheme() == null) {
                        gradientDrawable.setColors(new int[]{
                                0xFFFF00FF,
                                0xFFFF0066});
                    }
                    else
                        gradientDrawable.setColors(new int[]{
                                (0xFF << 24) | promotion.getColorTheme().getBottomColorInt(),
                                (0xFF << 24) | promotion.getColorTheme().getTopColorInt()});
                    storeParent.setBackgroundDrawable(gradientDrawable);
                }
            }
        };

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setShadowAlphaAction = new ShadowScrollAction(view.findViewById(R.id.store_browse_scroll_shadow));

        //Setup the poses view pager
        final RecyclerViewPager browsePosesView = view.findViewById(R.id.store_browse_content_pager);
        // Returning false leaves the event unconsumed, so the pager's own scrolling still handles
        // it.
        browsePosesView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        LinearLayoutManager layout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        browsePosesView.setLayoutManager(layout);
        browsePosesView.setPadding(0, 0, 0, 0);

        //Install the adapter for the filters tab layout
        TabLayout browseFiltersTabs = view.findViewById(R.id.store_browse_filters_tablayout);
        filterPagerAdapter = new TabbedBrowseAdapter(getActivity(), browsePosesView, browseFiltersTabs);
        // Selecting a character opens its StoreCharacterFragment on the parent MasterFragment;
        // under any other parent nothing happens.
        filterPagerAdapter.setOnCharacterSelection((characterId) -> {
            Fragment parent = getParentFragment();
            if (parent instanceof MasterFragment) {
                MasterFragment master = (MasterFragment) parent;
                StoreCharacterFragment characterFragment = StoreCharacterFragment.getInstance(characterId);
                master.addFragment(characterFragment);
            }
        });
        browsePosesView.setAdapter(filterPagerAdapter);

        //Setup all the listeners and actions, which handle the scroll view passing through touches
        AppBarLayout scrollView = view.findViewById(R.id.store_browse_header_layout);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) scrollView.getLayoutParams();
        // The behaviour must be both the layout behaviour, for touch and nested scroll, and an
        // offset listener. Without the listener its expanded flag, direction and alpha never
        // update.
        StoreBrowseCollapsingBehaviour storeBrowseCollapsingBehaviour = new StoreBrowseCollapsingBehaviour(getContext(),
                drawerTouchPassthrough, titleAlphaUpdate);
        // Only drags that start on the pose pager may move the header.
        storeBrowseCollapsingBehaviour.setAllowedToDrag(browsePosesView);
        // These two views fade as the header collapses, and a touch on them while the header is
        // not expanded goes straight to the drawer.
        storeBrowseCollapsingBehaviour.addFadingView(view.findViewById(R.id.store_browse_promotion_wrapper));
        storeBrowseCollapsingBehaviour.addFadingView(view.findViewById(R.id.store_browse_promotions_index_indicator));
        // Touches on the filter tabs are excluded from the behaviour's touch-on-fading-view
        // passthrough check.
        storeBrowseCollapsingBehaviour.setIgnorePassthroughView(view.findViewById(R.id.store_browse_filters_tablayout));
        params.setBehavior(storeBrowseCollapsingBehaviour);
        scrollView.addOnOffsetChangedListener(storeBrowseCollapsingBehaviour);

        CollapsingToolbarLayout collapsingToolbarLayout = view.findViewById(R.id.store_browse_header_collapse);
        collapsingToolbarLayout.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.fragment_browse_filter_bar_height));


        //Setup the promotion slideshow
        ViewGroup slideshowWrapper = view.findViewById(R.id.store_browse_promotion_wrapper);
        LinearLayout slideshowIndexView = view.findViewById(R.id.store_browse_promotions_index_indicator);
        promotionSlideshow = new PromotionSlideshow(getActivity(), slideshowWrapper, slideshowIndexView);
        // As with character selection, a promotion click opens StorePromotionFragment with the
        // promotion's id, but only under a MasterFragment parent.
        promotionSlideshow.setOnItemClick(promotion -> {
            Fragment parent = getParentFragment();
            if (parent instanceof MasterFragment) {
                MasterFragment master = (MasterFragment) parent;
                StorePromotionFragment fragment = StorePromotionFragment.getInstance(promotion.getId());
                master.addFragment(fragment);
            }
        });
        promotionSlideshow.registerForPromotionChangeEvent(promotionAction);

        //Pause the slideshow transitions while the header is scrolled past the cutoff
        scrollView.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            private int previousOffset = 0;
            // Offset in pixels: the slideshow pauses once the header has scrolled more than 100
            // px.
            private int cutoffAmount = -100;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Only a crossing changes state: offsets -80 then -120 pause the slideshow, -120
                // then -90 resume it, and -120 then -130 do nothing.
                if (verticalOffset >= cutoffAmount && previousOffset < cutoffAmount)
                    promotionSlideshow.setTransitionPaused(false);
                else if (verticalOffset < cutoffAmount && previousOffset >= cutoffAmount)
                    promotionSlideshow.setTransitionPaused(true);
                previousOffset = verticalOffset;
            }
        });

    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onViewCreated and releases that adapter before the view
        // goes away.
        promotionSlideshow.deregisterForPromotionChangeEvent(promotionAction);
        filterPagerAdapter.release();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The search bar starts hidden; this call needs getView(), which exists by now because
        // onViewCreated has run.
        setSearchBarVisibility(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayUtilities.hideNavigation(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The shadow action is registered only under a HoloStoreFragment parent, while onStop
        // deregisters it in every case.
        if(getParentFragment() instanceof HoloStoreFragment) {
            HoloStoreFragment store = (HoloStoreFragment) getParentFragment();
            if(getView() != null && store.isStoreOpen())
                STORE_MAIN_FRAGMENT_OPENED.invoke();
            titleAlphaUpdate.register(setShadowAlphaAction);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        titleAlphaUpdate.deregister(setShadowAlphaAction);
    }

    public void setSearchBarVisibility(final boolean visible) {
        final KeyboardAutoCompleteEditText searchBar = getView().findViewById(R.id.store_search_autocomplete_text_secondary);

        // Cancelling a running fade fires its end callback, which for a hide sets the size to 0x0.
        // The size reset below runs after that, so the new fade starts at full size.
        if (animator != null)
            animator.cancel();

        searchBar.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        searchBar.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // The fade always starts from the far end: a hide runs alpha from 1 to 0 even if the bar
        // is already transparent.
        float start = visible ? 0 : 1;
        float end = visible ? 1 : 0;
        animator = ObjectAnimator.ofFloat(searchBar, "alpha", start, end);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //On hide lock the size to 0x0
                if (!visible) {
                    searchBar.getLayoutParams().height = 0;
                    searchBar.getLayoutParams().width = 0;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(SEARCH_BAR_ANIMATION_DURATION);
        animator.start();
        // Showing also raises the keyboard; hiding lowers it using the bar's window token and
        // hides navigation again.
        if (visible)
            DisplayUtilities.showKeyboard(getActivity());
        else {
            DisplayUtilities.hideKeyboard(getActivity(), searchBar.getWindowToken());
            DisplayUtilities.hideNavigation(getActivity());
        }
    }

    public void selectFeaturedFilter() {
        // Picks the "feature" filter tab, or "download" once there are 20 or more recent poses;
        // for example, 25 recent poses select "download".
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                int poseCount = PoseManager.getRecentPoses().size();
                String filter = "feature";
                if (poseCount >= 20)
                    filter = "download";
                // If no Filter has that action, the current tab is left as it is.
                Filter featuredFilter = realm.where(Filter.class).equalTo("action", filter).findFirst();
                if (featuredFilter != null)
                    filterPagerAdapter.selectFilter(featuredFilter);
            }
        });
        // The default instance is closed after the transaction returns, pairing with
        // getDefaultInstance above.
        realm.close();
    }

    @Override
    public String getFragmentName() {
        return getString(R.string.storage_warning_dialog_title);
    }


    @Override
    public Event<Float> getAlphaUpdatedEvent() {
        return titleAlphaUpdate;
    }

    @Override
    public float getAlpha() {
        // The last value seen by ShadowScrollAction; it is 0 until the first update arrives.
        return currentTitleAlpha;
    }

    /**
     * Maps keyboard callbacks onto the search bar: an open keyboard shows it and a closed one
     * hides it.
     */
    private class SearchBarKeyboardListener implements KeyboardAutoCompleteEditText.KeyboardListener {
        private TabbedBrowseAdapter filterAdapter;
        private boolean searchItemClicked;
        private int previousItemSelected;

        public SearchBarKeyboardListener(TabbedBrowseAdapter adapter) {
            filterAdapter = adapter;
        }

        public void hideSearchBar() {
            // hiding is true only on this path; keyboard state changes pass false.
            setVisibility(false, true);
        }

        public void setVisibility(boolean visible, boolean hiding) {
            // On hide it reads the action of the previously selected filter and clears
            // searchItemClicked before fading the bar.
            if (!visible) {
                String action = filterAdapter.getItem(previousItemSelected).getAction();
                boolean previousWasSearch = action != null && action.equals("search");
                if (!previousWasSearch && !hiding && !searchItemClicked) {
                }
                searchItemClicked = false;
            }
            setSearchBarVisibility(visible);
        }

        @Override
        public void onStateChanged(KeyboardAutoCompleteEditText keyboardEditText, boolean open) {
            setVisibility(open, false);
        }
    }

    /**
     * Receives every titleAlphaUpdate value while it is registered.
     */
    private class ShadowScrollAction implements Action<Float> {
        View mFadeView;
        Float mTargetAlpha;

        private ShadowScrollAction(View fade) {
            mFadeView = fade;
            // The shadow's alpha at construction is the level it returns to when shown.
            mTargetAlpha = fade.getAlpha();
        }

        @Override
        public void invoke(Float aFloat) {
            // Stored for getAlpha, so that value only changes between onStart and onStop.
            currentTitleAlpha = aFloat;
            if (mFadeView != null) {
                // The shadow shows only near full collapse: given the behaviour's 1.1 stretch and
                // 0.05 shift, .999 is reached at about 95% of the scroll range.
                if (aFloat >= .999)
                    mFadeView.setAlpha(mTargetAlpha);
                else
                    mFadeView.setAlpha(0);
            }
        }
    }
}
