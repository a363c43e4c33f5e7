/*
 * Logs user pose deletions and their undos under the Delete category, registering one anonymous
 * action on each PoseUtilities event. A deletion is logged with the action Manual and an undo with
 * Undo, and both are labelled by the pose's analytics name.
 */
package com.welreno.tango.player.analytics.watchers;

import com.welreno.holo.data.model.Pose;
import com.welreno.tango.player.model.browse.utilities.PoseUtilities;
import com.welreno.tango.player.utilities.Action;

public class PoseDeleteAnalyticsWatcher extends AnalyticsWatcher
{
	private static final String TAG = "Delete";
	private static final String DELETE_COMPLETED = "Manual";
	private static final String DELETE_UNDO = "Undo";

	@Override
	public void beginWatching()
	{
		PoseUtilities.POSE_USER_DELETED.register(new Action<Pose>()
		{
			@Override
			public void invoke(Pose argument)
			{
				getAnalyticsProvider().logEvent(TAG, DELETE_COMPLETED, argument.getAnalyticsName());
			}
		});

		PoseUtilities.POSE_USER_DELETED_UNDO.register(new Action<Pose>()
		{
			@Override
			public void invoke(Pose argument)
			{
				getAnalyticsProvider().logEvent(TAG, DELETE_UNDO, argument.getAnalyticsName());
			}
		});
	}
}
