/*
 * Feeds a looping promotion carousel. The item count is Integer.MAX_VALUE, and every position maps
 * to a promotion by taking the position modulo the list size. The promotion list and the height
 * come from the PromotionSlideshow view, and updatePromotions reads the list again and redraws.
 * Each bind loads a promotion's carousel image through Glide once per promotion id into a cache
 * that all holders share. It then aligns the texts according to the promotion's alignment and
 * sends both kinds of click back to the slideshow.
 */
package com.welreno.holo.ui.store.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.welreno.holo.android.R;
import com.welreno.holo.data.model.Promotion;
import com.welreno.holo.ui.store.views.PromotionSlideshow;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.StringUtilities;

import java.util.HashMap;
import java.util.List;

public class PromotionSlideshowAdapter extends RecyclerView.Adapter<PromotionSlideshowAdapter.SlideshowViewHolder> {

    private Activity mActivity;

    private List<Promotion> mPromotions;
    /**
     * Keyed by promotion id, so a later bind of the same promotion at another position reuses the
     * bitmap instead of making a new Glide request.
     */
    private HashMap<String, Bitmap> mPromotionImageMap = new HashMap<>();

    private PromotionSlideshow mPromotionsSlideshow;
    /**
     * Read once in the constructor and used only for the title's top padding; updatePromotions
     * does not refresh it.
     */
    private int mHeight;

    public PromotionSlideshowAdapter(
            Activity activity,
            PromotionSlideshow promotionSlideshow) {
        mActivity = activity;
        mPromotionsSlideshow = promotionSlideshow;

        mPromotions = mPromotionsSlideshow.getPromotions();
        mHeight = mPromotionsSlideshow.getHeight();
        // Without stable ids, RecyclerView does not use the values from getItemId to track items.
        setHasStableIds(false);
    }


    public void updatePromotions() {
        mPromotions = mPromotionsSlideshow.getPromotions();
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // With no promotions, the modulo below would divide by zero, so id 0 is returned instead.
        if (mPromotions.size() == 0) {
            return 0;
        }

        // With 3 promotions, positions 1, 4 and 7 all map to index 1, so every repeat of a
        // promotion reports the same id.
        Promotion promotion = this.mPromotions.get(position % mPromotions.size());
        return StringUtilities.stringUuidToLong(promotion.getId());
    }

    @Override
    public SlideshowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated without a parent, so its root layout params from the XML are not
        // applied.
        ViewGroup piece = (ViewGroup) View.inflate(mActivity, R.layout.store_promotion_slideshow, null);

        return new SlideshowViewHolder(piece);
    }

    @Override
    public void onBindViewHolder(SlideshowViewHolder holder, int position) {
        // With no promotions, the holder is left with whatever it showed before.
        if (mPromotions.size() != 0) {
            holder.bindPromotion(mPromotions.get(position % mPromotions.size()));
        }
    }

    // effectively endless so the slideshow can keep looping
    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }

    public class SlideshowViewHolder extends RecyclerView.ViewHolder {

        public SlideshowViewHolder(View itemView) {
            super(itemView);
        }

        public void bindPromotion(final Promotion promotion) {
            final ImageView image = itemView.findViewById(R.id.store_slideshow_image);
            TextView title = itemView.findViewById(R.id.store_slideshow_title);
            TextView subheader = itemView.findViewById(R.id.store_slideshow_subheader);
            TextView action = itemView.findViewById(R.id.store_slideshow_action);

            Button clickable = itemView.findViewById(R.id.store_slideshow_button);

            // The subheader is capped at 55% of the screen width, so a 1080 px screen gives 594
            // px.
            subheader.setMaxWidth((int) (0.55f * DisplayUtilities.getScreenWidth(mActivity)));
            // The top padding is 15% of the slideshow height, so a height of 400 px gives 60 px.
            title.setPadding(0, (int) (0.15f * mHeight), 0, 0);
            // The tag records which promotion this ImageView shows now; the Glide callback below
            // compares against it.
            image.setTag(promotion.getId());

            // On a cache miss, nothing clears the image, so a recycled holder keeps its old bitmap
            // until the load completes.
            if (mPromotionImageMap.get(promotion.getId()) == null) {
                final String promoId = promotion.getId();

                // The bitmap is requested at screen width by half the screen width, for example
                // 1080 by 540.
                Glide.with(mActivity)
                        .load(promotion.getCarouselImage())
                        .asBitmap().override(DisplayUtilities.getScreenWidth(mActivity), DisplayUtilities.getScreenWidth(mActivity) / 2)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                mPromotionImageMap.put(promoId, resource);
                                // The callback fills the ImageView captured at bind time, but only
                                // while the holder is still bound to this promotion.
                                if (promoId.equals(image.getTag())) {
                                    image.setImageBitmap(mPromotionImageMap.get(promoId));
                                }
                            }
                        });
            } else {
                image.setImageBitmap(mPromotionImageMap.get(promotion.getId()));
            }

            // Each view starts at LEFT, so an alignment value outside the three cases ends up
            // left-aligned.
            for (View v : new View[] {title, subheader, action}) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                params.gravity = Gravity.LEFT;

                // A null alignment throws a NullPointerException here, because a Java switch on a
                // String cannot take null.
                switch (promotion.getAlignment()) {
                    case "left":
                        params.gravity = Gravity.LEFT;
                        break;
                    case "center":
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                        break;
                    case "right":
                        params.gravity = Gravity.RIGHT;
                        break;
                }
            }

            // There is no default case here, so an unknown alignment keeps the text gravity left
            // from the holder's previous bind.
            for (TextView v : new TextView[] {title, subheader}) {
                switch (promotion.getAlignment()) {
                    case "left":
                        v.setGravity(Gravity.LEFT);
                        break;
                    case "center":
                        v.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case "right":
                        v.setGravity(Gravity.RIGHT);
                        break;
                }
            }

            title.setText(promotion.getCarouselHeadline());

            subheader.setText(promotion.getCarouselSubline());
            String ctaString = promotion.getCarouselAction();
            action.setText(promotion.getCarouselAction());

            // A null or empty call-to-action hides the action view; any other text shows it again
            // on a recycled holder.
            if (ctaString == null || ctaString.equals("")) {
                action.setVisibility(View.GONE);
            } else {
                action.setVisibility(View.VISIBLE);
            }

            // New listeners are set on every bind so that clicks report the promotion currently
            // bound, not one from an earlier bind.
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPromotionsSlideshow.promotionClicked(promotion);
                }
            });

            action.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPromotionsSlideshow.promotionCallToActionClicked(promotion);
                }
            });
        }
    }
}
