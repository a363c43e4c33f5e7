/*
 * Logs promotion interactions under the Promotion category: pose downloads started from a
 * promotion, banner clicks, call-to-action clicks and slideshow swipes. Each event source gets its
 * own stateless action. Promotions are labelled by their unique name and poses by their analytics
 * name.
 */
package com.welreno.tango.player.analytics.watchers;

import com.welreno.holo.data.model.Pose;
import com.welreno.holo.data.model.Promotion;
import com.welreno.holo.ui.store.views.PromotionSlideshow;
import com.welreno.tango.player.utilities.Action;

public class PromotionAnalyticsWatcher extends AnalyticsWatcher
{
	private static final String TAG = "Promotion";
	private static final String POSE_DOWNLOAD = "DownloadPose";
	private static final String ACTION_SELECTED = "CallToActionClick";
	private static final String SWIPED = "Swipe";
	private static final String SELECTED = "BannerClick";

	@Override
	public void beginWatching()
	{
		Promotion.PROMOTION_POSE_DOWNLOAD.register(new DownloadPoseAction());
		Promotion.PROMOTION_SELECTED.register(new PromotionSelectionAction());
		Promotion.PROMOTION_ACTION_SELECTED.register(new PromotionActionSelectionAction());

		PromotionSlideshow.PROMOTION_SLIDESHOW_SWIPED.register(new SlideshowSwipeAction());
	}

	private class SlideshowSwipeAction implements Action<Void>
	{

		@Override
		public void invoke(Void argument)
		{
			// A swipe carries no promotion, so the label is an empty string.
			getAnalyticsProvider().logEvent(TAG, SWIPED, "");
		}
	}

	private class PromotionActionSelectionAction implements Action<Promotion>
	{
		@Override
		public void invoke(Promotion argument)
		{
			// Call-to-action clicks and banner clicks use the same label and differ only in the
			// event action.
			getAnalyticsProvider().logEvent(TAG, ACTION_SELECTED, argument.getUniqueName());
		}
	}

	private class PromotionSelectionAction implements Action<Promotion>
	{
		@Override
		public void invoke(Promotion argument)
		{
			getAnalyticsProvider().logEvent(TAG, SELECTED, argument.getUniqueName());
		}
	}

	private class DownloadPoseAction implements Action<Pose>
	{
		@Override
		public void invoke(Pose argument)
		{
			getAnalyticsProvider().logEvent(TAG, POSE_DOWNLOAD, argument.getAnalyticsName());
		}
	}
}
