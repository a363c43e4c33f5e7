/*
 * Shows the store's browse screen: a collapsing header with a promotion slideshow and filter tabs
 * above a horizontal pager of poses. In onViewCreated a StoreBrowseCollapsingBehaviour is attached
 * to the app bar as both its behaviour and an offset listener. It publishes a title alpha through
 * titleAlphaUpdate, which ShadowScrollAction consumes only between onStart and onStop. Picking a
 * character, or a promotion without a URL, pushes a child fragment onto a MasterFragment parent,
 * and each promotion change recolours the parent store's background. The search bar fades in and
 * out and shrinks to zero size when hidden, and setSearchBarVisibility needs the view to exist.
 */
package com.welreno.holo.ui.store.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Filter;
import com.welreno.holo.data.model.Promotion;
import com.welreno.holo.ui.store.HoloStoreFragment;
import com.welreno.holo.ui.store.adapters.TabbedBrowseAdapter;
import com.welreno.holo.ui.store.views.PromotionSlideshow;
import com.welreno.tango.player.core.MasterFragment;
import com.welreno.tango.player.drawer.controller.HoloDrawerDragController;
import com.welreno.tango.player.model.browse.managers.PoseManager;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.DrawableExtensionKt;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.UIAction;
import com.welreno.tango.player.views.KeyboardAutoCompleteEditText;
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

import io.realm.Realm;

public class StoreBrowseFragment extends StoreChildFragment implements HoloStoreFragment.TitleAlphaProvider {

    /**
     * Fired from onStart only when the view exists and the parent HoloStoreFragment reports the
     * store as open.
     */
    public static final Event<Void> STORE_MAIN_FRAGMENT_OPENED = new Event<>();

    /**
     * Length in milliseconds of the search bar alpha fade.
     */
    private static final long SEARCH_BAR_ANIMATION_DURATION = 225;

    /**
     * Drawer listener the collapsing behaviour forwards touches to; it stays null when the context
     * supplies no drag controller.
     */
    private View.OnTouchListener drawerTouchPassthrough;

    private TabbedBrowseAdapter filterPagerAdapter;

    /**
     * Current search bar fade, kept so the next call to setSearchBarVisibility can cancel it
     * before starting another.
     */
    private Animator animator;

    private PromotionSlideshow promotionSlideshow;
    private UIAction<Promotion> promotionAction;

    /**
     * Carries the title alpha that the collapsing behaviour computes on every app bar offset
     * change; the store reads it through getAlphaUpdatedEvent.
     */
    private Event<Float> titleAlphaUpdate = new Event<>();
    private Action<Float> setShadowAlphaAction;
    /**
     * Last title alpha seen by ShadowScrollAction and returned by getAlpha; it keeps its old value
     * while the action is deregistered.
     */
    private float currentTitleAlpha;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a context that provides a drag controller supplies the passthrough listener.
        if (context instanceof HoloDrawerDragController.Provider) {
            HoloDrawerDragController drawerDragController = ((HoloDrawerDragController.Provider)context).getDrawerDragController();
            if (drawerDragController != null) {
                drawerTouchPassthrough = drawerDragController.getPassthroughListener();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Recolours the parent store background whenever the slideshow reports a new promotion; it
        // is registered in onViewCreated and deregistered in onDestroyView.
        promotionAction  = new UIAction<Promotion>(getActivity()) {
            @Override
            public void invokeOnUi(Promotion promotion) {
                Fragment parent = StoreBrowseFragment.this.getParentFragment();
                if (parent instanceof HoloStoreFragment) {
                    HoloStoreFragment storeParent = (HoloStoreFragment)parent;

                    //build gradient background
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    gradientDrawable.setOrientation(GradientDrawable.Orientation.BR_TL);

                    // Colors run bottom then top and are drawn from bottom-right to top-left; a
                    // promotion without a color theme gets a fixed pair.
                    int[] colors;
                    if (promotion.getColorTheme() == null) {
                        colors = new int[] {0xFFFF00FF, 0xFFFF0066};
                    }
                    else {
                        // ORing in 0xFF000000 forces full opacity, whatever alpha the theme colors
                        // carry.
                        colors = new int[] {promotion.getColorTheme().getBottomColorInt() | 0xFF000000 , promotion.getColorTheme().getTopColorInt() | 0xFF000000};
                    }

                    gradientDrawable.setColors(colors);
                    storeParent.setBackgroundDrawable(gradientDrawable);
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The shadow shows only once the header is almost fully collapsed; see ShadowScrollAction.
        setShadowAlphaAction = new ShadowScrollAction(view.findViewById(R.id.store_browse_scroll_shadow));

        //Collapsing scroll panels
        RecyclerViewPager browsePosesView = view.findViewById(R.id.store_browse_content_pager);

        // Returning false consumes nothing, so the pager still handles every touch itself.
        browsePosesView.setOnTouchListener((View v, MotionEvent event) -> { return false;} );

        LinearLayoutManager layout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        browsePosesView.setLayoutManager(layout);
        browsePosesView.setPadding(0,0,0,0);

        TabLayout browseFiltersTabs =  (TabLayout) view.findViewById(R.id.store_browse_filters_tablayout);
        filterPagerAdapter = new TabbedBrowseAdapter(getActivity(), browsePosesView, browseFiltersTabs);
        // Picking a character pushes its fragment onto the parent; nothing happens when the parent
        // is not a MasterFragment.
        filterPagerAdapter.setOnCharacterSelection((characterId) -> {
            Fragment parent = this.getParentFragment();
            if (parent instanceof MasterFragment) {
                MasterFragment master = (MasterFragment) parent;

                StoreCharacterFragment characterFragment = StoreCharacterFragment.getInstance(characterId);
                master.addFragment(characterFragment);
            }
        });

        browsePosesView.setAdapter(filterPagerAdapter);

        //Appbar
        AppBarLayout scrollView = view.findViewById(R.id.store_browse_header_layout);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) scrollView.getLayoutParams();

        // The behaviour drags the app bar only for touches on the pager and fades the promotion
        // wrapper and indicator as the header collapses. Touches on the filter tabs never force a
        // drawer passthrough.
        StoreBrowseCollapsingBehaviour storeBrowseCollapsingBehaviour = new StoreBrowseCollapsingBehaviour(getContext(), drawerTouchPassthrough, titleAlphaUpdate);
        storeBrowseCollapsingBehaviour.setAllowedToDrag(browsePosesView);
        storeBrowseCollapsingBehaviour.addFadingView(view.findViewById(R.id.store_browse_promotion_wrapper));
        storeBrowseCollapsingBehaviour.addFadingView(view.findViewById(R.id.store_browse_promotions_index_indicator));
        storeBrowseCollapsingBehaviour.setIgnorePassthroughView(view.findViewById(R.id.store_browse_filters_tablayout));


        // The same instance serves as both behaviour and offset listener. Its onOffsetChanged
        // keeps the expanded flag, scroll direction and fades up to date, and its touch and
        // nested-scroll handling read them.
        params.setBehavior(storeBrowseCollapsingBehaviour);
        scrollView.addOnOffsetChangedListener( storeBrowseCollapsingBehaviour );

        //Promotions
        //collapse header
        CollapsingToolbarLayout collapsingToolbarLayout = view.findViewById(R.id.store_browse_header_collapse);
        // The header collapses no lower than the filter bar height.
        collapsingToolbarLayout.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.fragment_browse_filter_bar_height));

        ViewGroup slideshowWrapper = view.findViewById(R.id.store_browse_promotion_wrapper);
        LinearLayout slideshowIndexView =(LinearLayout)view.findViewById(R.id.store_browse_promotions_index_indicator);

        promotionSlideshow = new PromotionSlideshow(getActivity(), slideshowWrapper, slideshowIndexView);
        // A promotion with a carousel URL opens in a Custom Tab whose toolbar is tinted with the
        // theme's top color; any other promotion opens a StorePromotionFragment on a
        // MasterFragment parent.
        promotionSlideshow.setOnItemClick((promotion) -> {
            if (!TextUtils.isEmpty(promotion.getCarouselUrl())) {

                // Like the gradient code, this falls back to the default top color when the
                // promotion has no color theme.
                int color = promotion.getColorTheme() != null ? promotion.getColorTheme().getTopColorInt() | 0xFF000000 : 0xFFFF0066;
                final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                //Set custom back icon
                Drawable drawable = getActivity().getDrawable(R.drawable.ic_icon_holo_back);
                // Without the drawable, the tab keeps its default close button.
                if(drawable != null) {
                    builder.setCloseButtonIcon(DrawableExtensionKt.asBitmap(drawable));
                }

                builder.setShowTitle(true);
                builder.setToolbarColor(color);

                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(getActivity(), Uri.parse(promotion.getCarouselUrl()));
            }
            else {
                Fragment parent = this.getParentFragment();
                if (parent instanceof MasterFragment) {
                    MasterFragment master = (MasterFragment) parent;
                    StorePromotionFragment fragment = StorePromotionFragment.getInstance(promotion.getId());
                    master.addFragment(fragment);
                }
            }
        });

        promotionSlideshow.registerForPromotionChangeEvent(promotionAction);

        // Pauses the slideshow when the header collapses past cutoffAmount pixels and resumes it
        // when the header comes back, acting only on crossings. For example, offsets -50 then -120
        // pause it, -120 then -80 resume it, and -120 then -130 change nothing.
        scrollView.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // Starts at 0, the expanded offset, so the first crossing can only pause.
            private int previousOffset = 0;
            private int cutoffAmount = -100;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (verticalOffset >= cutoffAmount && previousOffset < cutoffAmount) {
                    //start promotion rotation
                    promotionSlideshow.setTransitionPaused(false);
                }
                else if (verticalOffset < cutoffAmount && previousOffset >= cutoffAmount) {
                    //pause promotion rotation
                    promotionSlideshow.setTransitionPaused(true);
                }
                previousOffset = verticalOffset;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration and adapter resources set up in onViewCreated before the view is
        // torn down.
        promotionSlideshow.deregisterForPromotionChangeEvent(promotionAction);
        filterPagerAdapter.release();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The search bar starts hidden; this runs after onViewCreated, so getView is available.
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
        if (getParentFragment() instanceof HoloStoreFragment) {
            HoloStoreFragment store = (HoloStoreFragment) getParentFragment();
            if (getView() != null && store.isStoreOpen()) {
                STORE_MAIN_FRAGMENT_OPENED.invoke();
            }
            // The shadow action is registered only when the parent is a HoloStoreFragment, while
            // onStop deregisters it every time.
            titleAlphaUpdate.register(setShadowAlphaAction);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        titleAlphaUpdate.deregister(setShadowAlphaAction);
    }

    /**
     * Hides and shows the search bar, including animating the action, and adjusts the keyboard
     * and touches for the search bar
     * @param visible sets the search bar visibility
     */
    public void setSearchBarVisibility(final boolean visible) {
        // Uses getView, so this must only be called while the fragment has a view.
        final KeyboardAutoCompleteEditText searchBar = getView().findViewById(R.id.store_search_bar);

        // Cancelling comes first because Android also delivers onAnimationEnd for a cancelled
        // animation. A cancelled hide therefore shrinks the bar to zero just before the size is
        // restored below.
        if (animator != null) {
            animator.cancel();
        }

        //set layout to size needed for drawing animation
        searchBar.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        searchBar.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // The fade always starts fully hidden or fully shown, so reversing in the middle of a fade
        // jumps to that start value.
        float start = visible ? 0 : 1;
        float end = visible ? 1 : 0;

        animator = ObjectAnimator.ofFloat(searchBar, "alpha",start, end);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //if hidden, shrink layout so it does not intercept touches on front layers
                if (!visible) {
                    // Zero size stops the invisible bar from catching touches meant for other
                    // layers; the next call restores its size before fading it in.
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
        // The keyboard follows the bar's visibility, and hiding the bar also hides the navigation
        // again.
        if (visible) {
            DisplayUtilities.showKeyboard(getActivity());
        }
        else {
            DisplayUtilities.hideKeyboard(getActivity(), searchBar.getWindowToken());
            DisplayUtilities.hideNavigation(getActivity());
        }
    }

    /**
     * Uses the filter whose action is "feature", or "download" once there are 20 or more recent
     * poses, and selects it in the tabs; if no filter matches, nothing changes.
     */
    public void selectFeaturedFilter() {
        Realm realm = Realm.getDefaultInstance();
        String value = "feature";
        if (PoseManager.getRecentPoses().size() >= 20)
        value = "download";

        Filter filter = realm.where(Filter.class).equalTo("action", value).findFirst();

        if (filter != null) {
            filterPagerAdapter.selectFilter(filter);
        }
        realm.close();
    }

    @Override
    public String getFragmentName() {
        return getString(R.string.store_fragment_browse_title);
    }

    /**
     * Responds to search bar keyboard events, showing and hiding the search bar
     */
    private class SearchBarKeyboardListener implements KeyboardAutoCompleteEditText.KeyboardListener {
        private boolean searchItemClicked;
        private int previousItemSelected;
        private TabbedBrowseAdapter filterAdapter;

        public SearchBarKeyboardListener(TabbedBrowseAdapter adapter) {
            super();

            filterAdapter = adapter;
        }

        public void hideSearchBar() {
            setVisibility(false, true);
        }

        /**
         * Hiding clears searchItemClicked before fading the bar out; showing only fades it in.
         */
        public void setVisibility(boolean show, boolean skipFilterSelect) {
            if (!show) {
                String action = filterAdapter.getItem(previousItemSelected).getAction();
                boolean previousWasSearch = action != null && action.equals("search");
                if (!previousWasSearch && (!skipFilterSelect & !searchItemClicked)) {
                }
                searchItemClicked = false;
            }
            setSearchBarVisibility(show);
        }



        @Override
        public void onStateChanged(KeyboardAutoCompleteEditText keyboardEditText, boolean showing) {
            // The keyboard appearing shows the bar, and the keyboard disappearing hides it.
            setVisibility(showing, false);
        }
    }

    @Override
    public Event<Float> getAlphaUpdatedEvent() {
        return titleAlphaUpdate;
    }

    @Override
    public float getAlpha() {
        return currentTitleAlpha;
    }

    /**
     * Shows the scroll shadow only when the title alpha reaches 0.999, hides it otherwise, and
     * records every value in currentTitleAlpha.
     */
    private class ShadowScrollAction implements Action<Float> {
        View mFadeView;
        Float mTargetAlpha;

        private ShadowScrollAction(View fade) {
            this.mFadeView = fade;
            // The view's starting alpha is the value restored whenever the shadow shows.
            mTargetAlpha = fade.getAlpha();
        }

        @Override
        public void invoke(Float aFloat) {
            currentTitleAlpha = aFloat;
            if (mFadeView != null) {
                // The behaviour publishes raw * 1.1 - 0.05, where raw is the collapsed fraction of
                // the scroll range. Reaching 0.999 needs raw of about 0.954, which is roughly 95%
                // collapsed.
                if (aFloat >= .999) {
                    mFadeView.setAlpha(mTargetAlpha);
                }
                else {
                    mFadeView.setAlpha(0);
                }
            }

        }
    }
}
