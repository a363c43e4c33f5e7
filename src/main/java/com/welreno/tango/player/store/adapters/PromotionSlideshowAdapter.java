package com.welreno.tango.player.store.adapters;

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
import com.welreno.tango.player.model.browse.Promotion;
import com.welreno.tango.player.store.views.PromotionSlideshow;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.utilities.StringUtilities;

import java.util.HashMap;
import java.util.List;

/**
 * This adapter abstracts the rendering of promotions within the
 * slideshow carousel.  It is heavily integrated with the PromotionSlideshow
 * class to provide access to the list of promotions to show.
 */
public class PromotionSlideshowAdapter extends RecyclerView.Adapter<PromotionSlideshowAdapter.SlideshowViewHolder> {

    //------------------BEGIN DATA------------------

    private Activity mActivity;
    /**
     * The slideshow supplies both the promotion list and the height used to pad titles.
     */
    private PromotionSlideshow mPromotionsSlideshow;
    private List<Promotion> mPromotions;
    private int mHeight;

    /**
     * Caches loaded carousel bitmaps by promotion id so a rebound card reuses the bitmap instead
     * of loading it again; entries are never removed here.
     */
    private HashMap<String,Bitmap> mPromotionImageMap = new HashMap<>();

    //------------------END DATA------------------

    //------------------BEGIN CONSTRUCTION------------------

    public PromotionSlideshowAdapter(Activity activity, PromotionSlideshow promotionSlideshow) {
        mActivity = activity;
        mPromotionsSlideshow = promotionSlideshow;
        // Only a reference is taken here; updatePromotions must be called to pick up a new list
        // from the slideshow.
        mPromotions = mPromotionsSlideshow.getPromotions();
        mHeight = mPromotionsSlideshow.getHeight();

        // Ids come from the promotion id, so every position that wraps to the same promotion
        // reports the same id.
        setHasStableIds(true);
    }

    //------------------END CONSTRUCTION------------------

    //------------------BEGIN API------------------

    public void updatePromotions() {
        mPromotions = mPromotionsSlideshow.getPromotions();

        notifyDataSetChanged();
    }

    //------------------END API------------------

    //------------------BEGIN OVERRIDES------------------

    @Override
    public long getItemId(int position) {
        // Because getItemCount reports a huge count so the
        // carousel appears endless, positions wrap around the
        // list of promotions, so we take the position modulo
        // the number of promotions before getting our id.

        if (mPromotions.size() == 0) return 0;

        // For example, with 3 promotions position 7 maps to index 1.
        Promotion promotion = mPromotions.get(position % mPromotions.size());

        // An empty list yields id 0 above rather than a division by zero in the modulo.
        return StringUtilities.stringUuidToLong(promotion.getId());
    }

//----------------- BEGIN IMPLEMENTATION FOR Adapter<SlideshowViewHolder>----------------
    @Override
    public SlideshowViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        ViewGroup root = (ViewGroup) View.inflate(mActivity, R.layout.store_pose_panel, null);
        return new SlideshowViewHolder(root);
    }

    @Override
    public void onBindViewHolder(SlideshowViewHolder holder, int position) {

        // With no promotions the holder is left with whatever it showed before.
        if (mPromotions.size() == 0) return;

        // here, too, positions wrap around the list of promotions.
        holder.bindPromotion(mPromotions.get(position % mPromotions.size()));
    }

    /**
     * Integer.MAX_VALUE positions are reported; every lookup must wrap with a modulo on the list
     * size.
     */
    @Override
    public int getItemCount() {
        // we report a huge count so the carousel appears endless;
        // positions are wrapped with a modulo when looking up items.
        return Integer.MAX_VALUE;

    }

    //----------------- END IMPLEMENTATION FOR Adapter<SlideshowViewHolder>----------------

    //------------------END OVERRIDES------------------

    //------------------BEGIN INNER CLASS VIEW HOLDER ------------------

    public class SlideshowViewHolder extends RecyclerView.ViewHolder {

        private String mBoundPromotionId;

        public SlideshowViewHolder(View itemView) {
            super(itemView);
        }

        public void bindPromotion(final Promotion promotion) {
            final ImageView image = itemView.findViewById(R.id.store_slideshow_button);
            TextView title = itemView.findViewById(R.id.store_slideshow_subheader);
            TextView subheader = itemView.findViewById(R.id.store_slideshow_item_root);
            TextView action = itemView.findViewById(R.id.store_search_bar);
            // The view ids are looked up on every bind; the layout must contain all five.
            Button clickable = itemView.findViewById(R.id.store_slideshow_action);

            // Enable word wrap.
            subheader.setMaxWidth((int) (DisplayUtilities.getScreenWidth(mActivity) * .55f));

            // Push the text down a bit
            // TODO this could break easily
            title.setPadding(0, (int) (mHeight * 0.15f), 0, 0);


            // On a cache miss the bitmap loads asynchronously at screen width by half screen
            // width, then is cached and set on the image view if it still shows this promotion.
            mBoundPromotionId = promotion.getId();
            if(mPromotionImageMap.get(promotion.getId()) == null) {
                {
                    final String promoId = promotion.getId();
                    image.setImageDrawable(null);
                    Glide.with(mActivity)
                            .load(promotion.getCarouselImage())
                            .asBitmap()
                            .override(DisplayUtilities.getScreenWidth(mActivity), DisplayUtilities.getScreenWidth(mActivity) / 2)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    mPromotionImageMap.put(promoId,resource);
                                    if (promoId.equals(mBoundPromotionId)) {
                                        image.setImageBitmap(mPromotionImageMap.get(promoId));
                                    }
                                }
                            });
                }

            } else {
                image.setImageBitmap(mPromotionImageMap.get(promotion.getId()));
            }

            // Set alignment
            for (View textBox : new View[] { title, subheader, action }) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textBox.getLayoutParams();
                // Unknown alignment values leave the layout gravity at LEFT.
                layoutParams.gravity = Gravity.LEFT;
                switch (promotion.getAlignment()) {
                    case "center": layoutParams.gravity = Gravity.CENTER_HORIZONTAL; break;
                    case "left": layoutParams.gravity = Gravity.LEFT; break;
                    case "right": layoutParams.gravity = Gravity.RIGHT; break;
                }
            }
            for (TextView textBox : new TextView[] { title, subheader }) {
                // This loop has no default, so an unknown alignment keeps the text gravity from an
                // earlier bind.
                switch (promotion.getAlignment()) {
                    case "center": textBox.setGravity(Gravity.CENTER_HORIZONTAL); break;
                    case "left": textBox.setGravity(Gravity.LEFT); break;
                    case "right": textBox.setGravity(Gravity.RIGHT); break;
                }
            }

            // Set text
            title.setText(promotion.getCarouselHeadline());
            subheader.setText(promotion.getCarouselSubline());

            // If without action, remove.
            String actionText = promotion.getCarouselAction();
            action.setText(promotion.getCarouselAction());
            // Null and empty action text both hide the action view.
            if (actionText == null || actionText.equals("")) {
                action.setVisibility(View.GONE);
            } else {
                action.setVisibility(View.VISIBLE);
            }

            // Assign click-controllers.
            clickable.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Clicks on the whole card and on the action text are reported to the
                    // slideshow as separate events.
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

    //------------------END INNER CLASS VIEW HOLDER ------------------

}
