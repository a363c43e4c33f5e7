/*
 * Shows one promotion, looked up by the id given to getInstance, as a banner with a cover image,
 * tagline and action buttons over a two-column grid of the promotion's poses. onActivityCreated
 * loads the promotion and wires the views; onStart, which runs after it, then paints the parent
 * store's background with the promotion's colors. Scrolling the grid fades the banner away, moves
 * it with a parallax offset and reports the matching title alpha through ALPHA_UPDATED.
 * onDestroyView clears the promotion and detaches the adapter.
 */
package com.welreno.tango.player.store.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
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
import com.welreno.tango.player.core.MasterFragment;
import com.welreno.tango.player.model.browse.Pose;
import com.welreno.tango.player.model.browse.PosePointer;
import com.welreno.tango.player.model.browse.Promotion;
import com.welreno.tango.player.model.browse.PromotionAction;
import com.welreno.tango.player.store.HoloStoreFragment;
import com.welreno.tango.player.store.adapters.PoseBrowseAdapter;
import com.welreno.tango.player.store.generic.PoseCardPresenter;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.RealmUtilities;
import com.welreno.tango.player.views.FlingBackView;
import com.welreno.tango.player.views.HoloStaggeredGridLayoutManager;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

public class StorePromotionFragment extends StoreChildFragment implements HoloStoreFragment.TitleAlphaProvider {

    /**
     * Argument key for the promotion id, read back in onActivityCreated and getFragmentName.
     */
    private static final String PROMOTION_ID = "PROMOTION_ID";

    /**
     * Static, so it is shared by every instance; it fires on each onStart.
     */
    public static final Event<Void> PROMOTION_FRAGMENT_OPENED = new Event<>();

    /**
     * The id goes into the arguments bundle, which the fragment keeps across recreation, and is
     * not held in a field.
     */
    public static StorePromotionFragment getInstance(String promotionId) {

        StorePromotionFragment storePromotionFragment = new StorePromotionFragment();
        Bundle args = new Bundle();
        args.putString(PROMOTION_ID, promotionId);
        storePromotionFragment.setArguments(args);

        return storePromotionFragment;
    }
    /**
     * Last title alpha computed by the scroll listener; it stays 0 until the first scroll
     * callback.
     */
    private float mCurrentTitleAlpha;
    /**
     * Per-instance event that carries each new title alpha to whoever subscribed through
     * getAlphaUpdatedEvent.
     */
    private final Event<Float> ALPHA_UPDATED = new Event<>();
    /**
     * Looked up in onActivityCreated and set back to null in onDestroyView; it is also null when
     * no promotion matched the id.
     */
    private Promotion mPromotion;

    @Override
    public void onStart() {
        super.onStart();
        PROMOTION_FRAGMENT_OPENED.invoke();
        Fragment parent = getParentFragment();

        // When the promotion was missing, onActivityCreated already popped the back stack, so the
        // background is left untouched.
        if(parent instanceof  HoloStoreFragment && mPromotion != null) {
            HoloStoreFragment p = (HoloStoreFragment) parent;
            GradientDrawable gd = new GradientDrawable();
            gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            gd.setOrientation(GradientDrawable.Orientation.BR_TL);
            if(mPromotion.getColorTheme() == null) {
                gd.setColors(new int[]{0xFFFF00FF, 0xFFFF0066});
            } else {
                // OR-ing with 0xFF000000 forces full opacity whatever alpha bits the theme colors
                // hold; the bottom color comes first because the gradient runs from bottom-right
                // to top-left.
                gd.setColors(new int[]{0xFF000000 | mPromotion.getColorTheme().getBottomColorInt(), 0xFF000000 |  mPromotion.getColorTheme().getTopColorInt()});
            }
            p.setBackgroundDrawable(gd, true);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_store_pose, container, false);

        FlingBackView root = v.findViewById(R.id.store_promotion_content);
        // A rightward fling pops the parent store's back stack, acting as a back gesture.
        root.setOnFlingRightAction(new Action<Void>() {
            @Override
            public void invoke(Void aVoid) {
                if(getParentFragment() instanceof HoloStoreFragment) {
                    ((HoloStoreFragment) getParentFragment()).popBackStack();
                }
            }
        });
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPromotion = null;
        // The adapter is released before it is detached from the recycler view.
        RecyclerView recyclerView = getView().findViewById(R.id.store_promotion_button_group);
        // There is no adapter when the promotion was missing.
        if (recyclerView.getAdapter() != null) {
            ((PoseBrowseAdapter) recyclerView.getAdapter()).release();
        }
        recyclerView.setAdapter(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stays 0, so the margin, padding and drop shadow offset below all use zero for it.
        int statusBarHeight = 0;
        int menuBarHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.fragment_menubar_height);

        int screenWidth = DisplayUtilities.getScreenWidth(getActivity());

        int tabBarHeight = getResources().getDimensionPixelSize(R.dimen.fragment_browse_filter_bar_height);
        // The banner area is half the screen width plus the tab bar; with width 1080 and a tab bar
        // of 120 this gives 660.
        int topOffset = (int) (0.5f * screenWidth) + tabBarHeight;
        int recyclerPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.poses_padding);

        if(getView().getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getView().getLayoutParams();

            layoutParams.topMargin = -statusBarHeight;
            getView().setPadding(0, statusBarHeight, 0, 0);
        }

        String promotionId = getArguments().getString(PROMOTION_ID);

        mPromotion = RealmUtilities.getCopyById(Promotion.class, promotionId);

        // A missing promotion pops the back stack and skips all view setup, which is why
        // onDestroyView may find no adapter.
        if(mPromotion == null)
            getFragmentManager().popBackStack();
        else {

            final ImageView coverImageView = getView().findViewById(R.id.store_pose_recycler_view);
            Glide.with(getActivity())
                    .load(mPromotion.getCoverImage())
                    .into(coverImageView);

            RelativeLayout.LayoutParams coverImageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // A negative top margin equal to the status bar height pulls the cover image up behind
            // the status bar.
            coverImageLayoutParams.topMargin = -DisplayUtilities.getCurrentSystemUiStatus().statusHeight;
            coverImageView.setLayoutParams(coverImageLayoutParams);

            RecyclerView recyclerView = getView().findViewById(R.id.store_promotion_button_group);

                PoseBrowseAdapter adapter = getPoseAdapter(mPromotion);

            recyclerView.setAdapter(adapter);

            // Two columns, vertical; gaps are closed by moving items between spans.
            StaggeredGridLayoutManager layoutManager = new HoloStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
            recyclerView.setLayoutManager(layoutManager);

            // Top padding leaves the first cards below the banner; bottom padding keeps the last
            // ones clear of the tab bar.
            recyclerView.setPadding(recyclerPadding, topOffset, recyclerPadding, tabBarHeight);

            // The drop shadow sits below the menu bar and stays hidden until the scroll listener
            // has faded the banner out completely.
            final View menuBarDropShadow = getView().findViewById(R.id.store_promotion_root);
            menuBarDropShadow.setTranslationY(menuBarHeight + statusBarHeight);
            menuBarDropShadow.setVisibility(View.GONE);

            // With the numbers above, 660 + 120 gives a button group 780 pixels high.
            int totalBannerOffset = topOffset + tabBarHeight;

            View buttonGroup = getButtonGroup(totalBannerOffset, recyclerPadding);

            // topOffset is the scroll distance over which the banner fades out.
            RecyclerView.OnScrollListener scrollListener = getScrollListener(topOffset, coverImageView, buttonGroup, menuBarDropShadow);

            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    /**
     * Fills the banner button group with the promotion's tagline and action buttons.
     * @param bannerOffset the height of the button group
     * @param horizontalMargin the padding base; the bottom padding is twice this value
     * @return the button group view
     */
    private View getButtonGroup(int bannerOffset, int horizontalMargin) {
        // Views are appended to the layout each time this runs, so it is called once per view
        // creation.
        LinearLayout buttonGroup = getView().findViewById(R.id.store_promotion_banner);
        buttonGroup.getLayoutParams().height = bannerOffset;

        String taglineText = mPromotion.getCoverTagLine();
        if(taglineText != null) {
            TextView tagLineTextView = getTaglineTextView(taglineText);
            buttonGroup.addView(tagLineTextView);
        }

        // Buttons appear in the order of the cover actions, after the tagline if there is one.
        for(PromotionAction action : mPromotion.getCoverActions()) {
            Button actionButton = getActionButton(action);
            buttonGroup.addView(actionButton);
        }

        buttonGroup.setPadding(0, 0, 0, horizontalMargin * 2);
        buttonGroup.setElevation(0);

        return buttonGroup;
    }

    private TextView getTaglineTextView(String text) {
        TextView tagLineTextView = new TextView(getActivity());
        tagLineTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tagLineTextView.setText(text);
        tagLineTextView.setTextColor(0xFFFFFFFF);
        tagLineTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tagLineTextView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tagLineTextView.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.store_promotion_tagline_horizontal_padding);
        tagLineTextView.setPadding(padding,0,padding,0);

        return tagLineTextView;
    }

    /**
     * Builds a button for a promotion action.
     * @param action the promotion action that contains all of the information for the button
     * @return a button that opens the action url when clicked
     */
    private Button getActionButton(final PromotionAction action) {

        // Button margins are twice this padding on the left, top and right, with none at the
        // bottom.
        int horizontalMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.poses_padding);

        Button actionButton = new Button(getActivity(), null, android.R.attr.borderlessButtonStyle);
        actionButton.setText(action.getAction());

        LinearLayout.LayoutParams actionButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionButtonLayoutParams.setMargins(horizontalMargin * 2, horizontalMargin * 2, horizontalMargin * 2, 0);
        actionButton.setLayoutParams(actionButtonLayoutParams);
        actionButton.setTextColor(0xFFFFFFFF);
        actionButton.setMinHeight(0);
        actionButton.setMinimumWidth(0);
        actionButton.setBackgroundResource(R.drawable.progress_preview_and_share);
        actionButton.setElevation(-1);
        actionButton.setTranslationZ(-1);
        actionButton.setShadowLayer(0,0,0,0);
        // Clearing the transformation method shows the action text in its own case instead of the
        // button style's default all-caps.
        actionButton.setTransformationMethod(null);

        final String url = action.getUrl();

        // Clicking opens the captured url with an ACTION_VIEW intent.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        return actionButton;
    }

    private PoseBrowseAdapter getPoseAdapter(Promotion promo) {

        final PoseBrowseAdapter adapter = new PoseBrowseAdapter(getActivity(), PoseCardPresenter.TYPE_PROMOTION);
        // Choosing a character pushes a StoreCharacterFragment onto the parent; nothing happens
        // when the parent is not a MasterFragment.
        adapter.setOnCharacterSelection(characterId -> {

            Fragment parent = getParentFragment();
            if(parent instanceof MasterFragment) {
                MasterFragment master = (MasterFragment) parent;

                StoreCharacterFragment f = StoreCharacterFragment.getInstance(characterId);
                master.addFragment(f);

            }
        });

        // The query is built inside a transaction on the default Realm instance, which is closed
        // once the adapter has its query.
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                RealmQuery<Pose> query = realm.where(Pose.class);

                // A query with no condition would match every pose, so one condition is always
                // added.
                if(promo.getPoses().size() == 0) // this will return an empty query
                    query.equalTo("id", "");
                else {
                    RealmList<PosePointer> promoPoses = promo.getPoses();
                    // The conditions are joined with or(); pointers with ids a, b and c give id ==
                    // a or id == b or id == c.
                    for(int i  = 0 ; i < promoPoses.size(); i++) {
                        if(i > 0)
                            query.or();

                        query.equalTo("id", promoPoses.get(i).getId());
                    }
                }

                adapter.setSortOrder("-popularity");
                adapter.setQuery(query);
            }
        });

        realm.close();

        return adapter;
    }

    private RecyclerView.OnScrollListener getScrollListener(final float bannerOffset, final View bannerImageView, final View buttonGroup, final View dropShadow) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Distance the grid has scrolled, in pixels.
                float newY = (float) recyclerView.computeVerticalScrollOffset();
                // The ratio is clamped to 0..1 and then inverted; with bannerOffset 660 and a
                // scroll of 330 it becomes 0.5, so the banner alpha is 0.5, the button group alpha
                // 0.25 and the title alpha 0.5.
                float newRatio = 1.f * (newY / bannerOffset);
                if(newRatio < 0)
                    newRatio = 0;
                if(newRatio > 1)
                    newRatio = 1;

                newRatio = 1.0f - newRatio;

                bannerImageView.setAlpha(newRatio);
                buttonGroup.setAlpha((float) Math.pow(newRatio, 2)); // slow down, speed up of the alpha property of button group
                // The shadow shows only once the scroll reaches bannerOffset and the banner is
                // fully faded.
                if(newRatio == 0) {
                    dropShadow.setVisibility(View.VISIBLE);
                } else {
                    dropShadow.setVisibility(View.GONE);
                }


                float bannerImageScrollRatio = 0.3f; // the banner image moves slower than the content for a parallax effect

                // With a scroll of 330 the cover image moves up 99 pixels and the button group
                // 330, keeping the group in step with the content.
                float bannerImageViewTranslation = -newY * 1.f * bannerImageScrollRatio;
                float buttonGroupTranslation = -newY;

                bannerImageView.setTranslationY(bannerImageViewTranslation);
                buttonGroup.setTranslationY(buttonGroupTranslation);

                // The title alpha is the inverse of the banner alpha, so the title appears as the
                // banner fades.
                mCurrentTitleAlpha = 1.0f - newRatio;

                ALPHA_UPDATED.invoke(mCurrentTitleAlpha);



            }
        };
    }

    @Override
    public String getFragmentName() {
        // The promotion is looked up again by id on every call, and the name is null when none is
        // found.
        String promotionId = getArguments().getString(PROMOTION_ID);

        Promotion p = RealmUtilities.getById(Promotion.class, promotionId);
        return p == null ? null : p.getName();
    }

    @Override
    public Event<Float> getAlphaUpdatedEvent() {
        return ALPHA_UPDATED;
    }

    @Override
    public float getAlpha() {
        return mCurrentTitleAlpha;
    }
}
