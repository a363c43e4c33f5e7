/*
 * Logs where poses are placed from, and counts each hologram added, under the Placement category.
 * beginWatching registers one action per source: hologram added, the recent drawer, the browse
 * store and a download notification. Pose ids are resolved to Pose rows in the default Realm so
 * that events carry the analytics name. The browse action also tracks filter and character page
 * state through its own registrations, and the count action posts a drop event to the server.
 */
package com.welreno.tango.player.analytics.watchers;

import com.welreno.holo.data.model.Filter;
import com.welreno.holo.data.model.Pose;
import com.welreno.holo.ui.store.adapters.PoseBrowseAdapter;
import com.welreno.holo.ui.store.adapters.TabbedBrowseAdapter;
import com.welreno.holo.ui.store.fragments.StoreCharacterFragment;
import com.welreno.tango.player.drawer.RecentPoseAdapter;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.HoloBeta;
import com.welreno.tango.player.utilities.HoloHttpRequest;

import io.realm.Realm;

public class PlacementAnalyticsWatcher extends AnalyticsWatcher
{
	private static final String CATEGORY_TAG = "Placement";
	private static final String BROWSE_CHARACTER_PAGE = "Character";
	private static final String BROWSE_FILTER = "Filter";
	private static final String BROWSE_UNKNOWN = "Unknown";
	/**
	 * Format pattern whose %s is filled with the browse context, giving for example Browse
	 * (Character).
	 */
	private static final String PLACEMENT_BROWSE = "Browse (%s)";
	private static final String PLACEMENT_NOTIFICATION = "Notification";
	private static final String PLACEMENT_RECENT = "Drawer (Recent)";

	@Override
	public void beginWatching()
	{
		//Placement Actions
		HvrHologramInterface.POSE_HOLOGRAM_ADDED.register(new PoseCountPlacementAction());
		RecentPoseAdapter.POSE_PLACED_RECENTS.register(new PosePlacementDrawerAction());
		PoseBrowseAdapter.POSE_PLACED_BROWSE.register(new PosePlacementBrowseAction());
		PoseUtilities.POSE_PLACED_DOWNLOAD_NOTIFICATION.register(new PosePlacementNotificationAction());
	}

	private class PosePlacementNotificationAction implements Action<Pose>
	{
		@Override
		public void invoke(Pose argument)
		{
			if(argument != null)
			{
				getAnalyticsProvider().logEvent(CATEGORY_TAG, PLACEMENT_NOTIFICATION, argument.getAnalyticsName());
			}
		}
	}

	private class PosePlacementBrowseAction implements Action<String>
	{
		/**
		 * Updated by the store's filter and character page events registered in the constructor,
		 * and read when a browse placement happens.
		 */
		private String mFilterSelectedName;
		private boolean mCharacterPageOpen;

		public PosePlacementBrowseAction()
		{
			TabbedBrowseAdapter.FILTER_SELECTED.register(new Action<String>()
			{
				@Override
				public void invoke(String argument)
				{
					mFilterSelectedName = argument;
				}
			});
			StoreCharacterFragment.CHARACTER_FRAGMENT_OPENED.register(new Action<Void>()
			{
				@Override
				public void invoke(Void argument)
				{
					mCharacterPageOpen = true;
				}
			});
			StoreCharacterFragment.CHARACTER_FRAGMENT_CLOSED.register(new Action<Void>()
			{
				@Override
				public void invoke(Void argument)
				{
					mCharacterPageOpen = false;
				}
			});
		}

		@Override
		public void invoke(String poseID)
		{
			if (poseID != null)
			{
				Realm realm = Realm.getDefaultInstance();

				Pose pose = realm.where(Pose.class).equalTo("id", poseID).findFirst();
				// A null or unknown filter name finds no row, which leaves the filter name out of
				// the tag.
				Filter filter = realm.where(Filter.class).equalTo("id", mFilterSelectedName).findFirst();
				String placementTag = PLACEMENT_BROWSE;
				// An open character page takes precedence over a filter. With a filter name x that
				// matches a Filter row the tag is Browse (Filter: <x>), and with no match it is
				// Browse (Filter).
				if (mCharacterPageOpen)
					placementTag = String.format(placementTag, BROWSE_CHARACTER_PAGE);
				else if (filter != null)
					placementTag = String.format(placementTag, BROWSE_FILTER + ": " + "<" + mFilterSelectedName + ">");
				else
					placementTag = String.format(placementTag, BROWSE_FILTER);

				// No event is logged when the pose id has no Pose row, but the Realm is still
				// closed below.
				if(pose!=null)
					getAnalyticsProvider().logEvent(CATEGORY_TAG, placementTag, pose.getAnalyticsName());

				realm.close();
			}
		}
	}

	private class PosePlacementDrawerAction implements Action<String>
	{
		@Override
		public void invoke(String poseID)
		{
			if (poseID != null)
			{
				Realm realm = Realm.getDefaultInstance();

				Pose pose = realm.where(Pose.class).equalTo("id", poseID).findFirst();

				if (pose != null)
					getAnalyticsProvider().logEvent(CATEGORY_TAG, PLACEMENT_RECENT, pose.getAnalyticsName());
				realm.close();
			}
		}
	}

	private class PoseCountPlacementAction implements Action<String>
	{
		@Override
		public void invoke(String poseID)
		{
			Realm realm = Realm.getDefaultInstance();
			Pose pose = realm.where(Pose.class).equalTo("id", poseID).findFirst();

			if (pose != null)
				getAnalyticsProvider().logEvent(CATEGORY_TAG, "Count", pose.getAnalyticsName());
			realm.close();

			//Track event data
			HoloBeta.TrackEventData beta = new HoloBeta.TrackEventData("drop");
			beta.pose_id = poseID;
			HoloHttpRequest.create("/api/v1/holobeta/track_event")
				.setRequestMethod("POST")
				.setBodyData(beta)
				.setAsync(true)
				.execute();
		}
	}
}
