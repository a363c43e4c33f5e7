/*
 * Shows one store promotion, found by the id kept in the fragment arguments. onActivityCreated
 * loads a copy of the promotion from Realm, then fills the cover banner, the tagline and the
 * action buttons, and lists the promotion's poses in a two-column staggered grid. Scrolling the
 * grid fades and shifts the cover and buttons, and it publishes a title alpha through
 * ALPHA_UPDATED for the parent store fragment. onStart paints the parent's background with a
 * gradient in the promotion's colours. A right fling pops the parent's back stack, and a promotion
 * that cannot be found makes the fragment pop itself.
 */
package com.welreno.holo.ui.store.fragments;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.PosePointer;
import com.welreno.holo.data.model.Promotion;
import com.welreno.holo.data.model.PromotionAction;
import com.welreno.holo.ui.store.HoloStoreFragment;
import com.welreno.holo.ui.store.adapters.PoseBrowseAdapter;
import com.welreno.holo.ui.store.generic.PoseCardPresenter;
import com.welreno.tango.player.core.MasterFragment;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.DrawableExtensionKt;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.RealmUtilities;
import com.welreno.tango.player.views.FlingBackView;
import com.welreno.tango.player.views.HoloStaggeredGridLayoutManager;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

public class StorePromotionFragment extends StoreChildFragment implements HoloStoreFragment.TitleAlphaProvider {

    /**
     * Public Prompts
     */
    public static final Event<Void> PROMOTION_FRAGMENT_OPENED = new Event<>();
    /**
     * Each instance has its own event. The value runs from 0, with the cover fully shown, to 1,
     * once the grid has scrolled past the cover.
     */
    private final Event<Float> ALPHA_UPDATED = new Event<>();

    /**
     * Static Constants
     */
    private static final String PROMOTION_ID = "PROMOTION_ID";

    /**
     * Life Cycle Members
     */
    private float mCurrentTitleAlpha;
    /**
     * Set in onActivityCreated and cleared in onDestroyView. onStart and the action-button click
     * handlers read it.
     */
    private Promotion mPromotion;

    /**
     * Initializers
     */
    public static StorePromotionFragment getInstance(String promotion) {
        StorePromotionFragment fragment = new StorePromotionFragment();

        Bundle args = new Bundle();
        // The id goes into the arguments Bundle, which Android keeps when it recreates the
        // fragment, so onActivityCreated and getFragmentName can always read it back.
        args.putString(PROMOTION_ID, promotion);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Life Cycle Methods
     */

    @Override
    public void onStart() {
        super.onStart();

        // This static, payload-free event fires every time the fragment starts, so it fires again
        // when the fragment returns to view.
        PROMOTION_FRAGMENT_OPENED.invoke();

        Fragment parent = getParentFragment();
        if (parent instanceof HoloStoreFragment) {
            HoloStoreFragment storeParent = (HoloStoreFragment) parent;

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            gradientDrawable.setOrientation(GradientDrawable.Orientation.BR_TL);
            // mPromotion is loaded in onActivityCreated, which runs before onStart; with no colour
            // theme, or with no promotion found, a fixed two-colour gradient is used.
            if (mPromotion == null || mPromotion.getColorTheme() == null) {
                gradientDrawable.setColors(new int[]{0xffff00ff, 0xffff0066});
            } else {
                // ORing with 0xff000000 forces full opacity on the theme colours. The bottom
                // colour comes first, so with BR_TL it sits at the bottom-right corner and the top
                // colour at the top-left.
                gradientDrawable.setColors(new int[]{mPromotion.getColorTheme().getBottomColorInt() | 0xff000000, mPromotion.getColorTheme().getTopColorInt() | 0xff000000});
            }
            storeParent.setBackgroundDrawable(gradientDrawable, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_store_promotion, container, false);

        FlingBackView flingBackView = view.findViewById(R.id.store_promotion_fling);
        // The fling does nothing unless the parent is a HoloStoreFragment.
        flingBackView.setOnFlingRightAction(new Action<Void>() {
            @Override
            public void invoke(Void aVoid) {
                if (getParentFragment() instanceof HoloStoreFragment) {
                    ((HoloStoreFragment) getParentFragment()).popBackStack();
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mPromotion = null;

        // Clean up the recycler view
        RecyclerView content = getView().findViewById(R.id.store_promotion_content);
        // There is no adapter when the promotion was missing.
        if (content.getAdapter() != null) {
            ((PoseBrowseAdapter) content.getAdapter()).release();
        }
        // Detaching the adapter leaves the RecyclerView holding no reference to the released
        // adapter.
        content.setAdapter(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int menubarHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.fragment_menubar_height);
        // The status bar height is fixed at 0, so the top margin and top padding below come out as
        // 0, and the shadow sits exactly at the menubar height.
        int statusBarHeight = 0;

        int screenWidth = DisplayUtilities.getScreenWidth(getActivity());
        int filterBarHeight = getResources().getDimensionPixelSize(R.dimen.fragment_browse_filter_bar_height);
        // This is the grid's top padding, so the first row starts below the cover, and the scroll
        // distance over which the cover fades. With a width of 1080 and a filter bar of 120, it is
        // 540 + 120 = 660.
        int recyclerOffset = (int) (screenWidth * 0.50f) + filterBarHeight; // Padding
        int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.poses_padding);

        if (getView().getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getView().getLayoutParams();
            layoutParams.topMargin = -statusBarHeight;
            getView().setPadding(0, statusBarHeight, 0, 0);
        }

        String promotionId = getArguments().getString(PROMOTION_ID);
        mPromotion = RealmUtilities.getCopyById(Promotion.class, promotionId);

        if (mPromotion == null) {
            // Nothing else is set up on this path, so the grid has no adapter and onDestroyView
            // skips the release call.
            getFragmentManager().popBackStack();
        }
        else {
            ImageView coverImage = getView().findViewById(R.id.store_promotion_banner);
            Glide.with(getActivity())
                    .load(mPromotion.getCoverImage())
                    .into(coverImage);

            RelativeLayout.LayoutParams marginLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The negative top margin pulls the cover up behind the status bar.
            marginLayoutParams.topMargin = -DisplayUtilities.getCurrentSystemUiStatus().statusHeight;
            coverImage.setLayoutParams(marginLayoutParams);

            RecyclerView content = getView().findViewById(R.id.store_promotion_content);
            PoseBrowseAdapter adapter = getPoseAdapter(mPromotion);
            content.setAdapter(adapter);

            StaggeredGridLayoutManager gridLayoutManager = new HoloStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
            content.setLayoutManager(gridLayoutManager);
            content.setPadding(padding, recyclerOffset,  padding, filterBarHeight);

            View menubarShadow = getView().findViewById(R.id.store_promotion_shadow);
            menubarShadow.setTranslationY(menubarHeight + statusBarHeight);
            // The shadow stays hidden until the scroll listener finds the cover fully scrolled
            // away.
            menubarShadow.setVisibility(View.GONE);

            // The button group is made as tall as the grid's top offset plus the filter bar, so
            // 660 + 120 = 780 in the example above.
            View buttonGroup = getButtonGroup(recyclerOffset + filterBarHeight, padding);
            RecyclerView.OnScrollListener scrollChangeListener = getScrollListener(recyclerOffset, coverImage, buttonGroup, menubarShadow);
            content.addOnScrollListener(scrollChangeListener);
        }
    }

    /**
     * Helper Methods
     */

    private View getButtonGroup(int offset, int padding) {

        LinearLayout buttonGroup = getView().findViewById(R.id.store_promotion_button_group);
        // The tagline and buttons are appended to the views the group already holds.
        // onActivityCreated calls this method once per view.
        buttonGroup.getLayoutParams().height = offset;

        String taglineText = mPromotion.getCoverTagLine();
        if (taglineText != null) {
            TextView textView = getTaglineTextView(taglineText);
            buttonGroup.addView(textView);
        }

        // Each cover action adds one button, in list order, below the tagline.
        for (PromotionAction action : mPromotion.getCoverActions()) {
            Button button = getActionButton(action);
            buttonGroup.addView(button);
        }

        buttonGroup.setPadding(0, 0, 0, padding * 2);

        buttonGroup.setElevation(0.0f);
        return buttonGroup;
    }

    private TextView getTaglineTextView(String taglineText) {
        TextView tagline = new TextView(getActivity());

        tagline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tagline.setText(taglineText);
        tagline.setTextColor(0xffffffff);
        tagline.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tagline.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tagline.setGravity(Gravity.CENTER);

        int padding = getResources().getDimensionPixelSize(R.dimen.store_promotion_tagline_horizontal_padding);
        tagline.setPadding(padding, 0, padding, 0);

        return tagline;
    }

    private Button getActionButton(PromotionAction action) {
        int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.poses_padding);
        Button button = new Button(getActivity(), null, android.R.attr.borderlessButtonStyle);
        // The label is the action text, shown unchanged, because the transformation method is
        // cleared below.
        button.setText(action.getAction());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding * 2, padding * 2, padding * 2, 0);
        button.setLayoutParams(layoutParams);

        button.setTextColor(0xffffffff);
        // Clearing the minimum size, elevation and shadow lets the button take its look only from
        // the promotion background drawable.
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setBackgroundResource(R.drawable.promotion_button_background);

        button.setElevation(-1.0f);
        button.setTranslationZ(-1.0f);
        button.setShadowLayer(0, 0, 0, 0);

        // A null transformation method turns off the style's all-caps text.
        button.setTransformationMethod(null);

        final String url = action.getUrl();
        // The promotion is read at click time to colour the Custom Tab toolbar, and the URL
        // captured when the button was built is opened.
        button.setOnClickListener(v -> {

            // Fall back to the default top gradient color when no theme is set
            int color = mPromotion.getColorTheme() == null ? 0xffff0066 : mPromotion.getColorTheme().getTopColorInt() | 0xff000000;
            // When this drawable exists, it replaces the tab's default close icon, converted to a
            // bitmap.
            Drawable backArrow = getActivity().getDrawable(R.drawable.ic_icon_holo_back);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

            if (backArrow != null) {
                builder.setCloseButtonIcon(DrawableExtensionKt.asBitmap(backArrow));
            }

            builder.setShowTitle(true);
            builder.setToolbarColor(color);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse(url));

        });

        return button;
    }

    private PoseBrowseAdapter getPoseAdapter(Promotion promotion) {
        // Choosing a character in the grid pushes a StoreCharacterFragment onto the parent, but
        // only when the parent is a MasterFragment.
        PoseBrowseAdapter adapter = new PoseBrowseAdapter(getActivity(), PoseCardPresenter.TYPE_PROMOTION);
        adapter.setOnCharacterSelection(characterId -> {

            Fragment parent = getParentFragment();
            if (parent instanceof MasterFragment) {
                MasterFragment master = (MasterFragment) parent;

                StoreCharacterFragment fragment = StoreCharacterFragment.getInstance(characterId);
                master.addFragment(fragment);
            }

        });

        Realm realm = Realm.getDefaultInstance();
        RealmQuery<Pose> query = realm.where(Pose.class);

        // An empty pose list still gets an id filter, so the query is never left without
        // conditions, which in Realm would match every Pose.
        if (promotion.getPoses().size() == 0) {
            query.equalTo("id", "");
        }
        else {
            RealmList<PosePointer> promoPoses = promotion.getPoses();
            // The loop builds a chain of id matches joined by OR. Three pointers a, b and c give
            // id == a OR id == b OR id == c, with or() placed only between terms.
            for (int i = 0; i < promoPoses.size(); i++) {
                if (i > 0) {
                    query.or();
                }

                query.equalTo("id", promoPoses.get(i).getId());
            }
        }

        adapter.setSortOrder("-popularity");
        adapter.setQuery(query);
        realm.close();

        return adapter;
    }

    private RecyclerView.OnScrollListener getScrollListener(float recyclerOffset, View coverImage, View buttonGroup, View dropShadow) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                float newY = recyclerView.computeVerticalScrollOffset();
                // The scroll distance is divided by the offset, clamped to 0..1 and then inverted.
                // With a scroll of 330 and an offset of 660, newRatio becomes 0.5, so the cover
                // alpha is 0.5, the button alpha is 0.25 and the title alpha is 0.5.
                float newRatio = (float) newY / (float) recyclerOffset * 1.0f;

                if (newRatio < 0.0f) {
                    newRatio = 0.0f;
                }
                if (newRatio > 1.0f) {
                    newRatio = 1.0f;
                }

                newRatio = 1.0f - newRatio;

                coverImage.setAlpha(newRatio);
                // Squaring the ratio makes the buttons fade out faster than the cover.
                buttonGroup.setAlpha((float) Math.pow((double) newRatio, 2.0f));
                // The shadow appears only once the scroll reaches the full offset.
                if (newRatio == 0.0f) {
                    dropShadow.setVisibility(View.VISIBLE);
                }
                else {
                    dropShadow.setVisibility(View.GONE);
                }

                // The cover rises at 30% of the scroll speed for a parallax effect, while the
                // buttons move one to one with the content.
                float parallaxOffset = -0.3f * newY;
                float offset = -newY;

                coverImage.setTranslationY(parallaxOffset);
                buttonGroup.setTranslationY(offset);

                // Update Event
                mCurrentTitleAlpha = 1.0f - newRatio;
                ALPHA_UPDATED.invoke(mCurrentTitleAlpha);
            }
        };
    }

    @Override
    public String getFragmentName() {
        String promotionId = getArguments().getString(PROMOTION_ID);
        // This reads the promotion again by id rather than using mPromotion, so it works before
        // onActivityCreated and after onDestroyView. It returns null when no promotion is found.
        Promotion promotion = RealmUtilities.getById(Promotion.class, promotionId);
        return promotion == null ? null : promotion.getName();
    }

    @Override
    public Event<Float> getAlphaUpdatedEvent() {
        return ALPHA_UPDATED;
    }

    @Override
    public float getAlpha() {
        // Holds the last value the scroll listener computed, which stays 0 until the first scroll.
        return mCurrentTitleAlpha;
    }
}
