/*
 * Logs photo and video capture events to the analytics provider and posts a matching track_event
 * request to the server. beginWatching registers three actions on CaptureManager. The start action
 * stamps mVideoStart, and the stop action reads it to compute the recording length, then resets
 * it. The photo and stop actions look up the pose currently shown by HvrHologramInterface through
 * getCurrentPose, falling back to the name UNKNOWN and a null pose id.
 */
package com.welreno.tango.player.analytics.watchers;

import com.welreno.holo.data.model.Pose;
import com.welreno.tango.player.ar.CaptureManager;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.HoloBeta;
import com.welreno.tango.player.utilities.HoloHttpRequest;

import io.realm.Realm;

public class CaptureAnalyticsWatcher extends AnalyticsWatcher
{
	private static final String CATEGORY_TAG = "Capture";
	/**
	 * Millisecond timestamp set when a recording starts and reset to zero after the stop action
	 * logs its length.
	 */
	private long mVideoStart = 0;

	@Override
	public void beginWatching()
	{
		//Capture Analytics Actions
		CaptureManager.VIDEO_CAPTURE_START.register(new VideoCaptureStartAction());
		CaptureManager.VIDEO_CAPTURE_STOPPING.register(new VideoCaptureStopAction());
		CaptureManager.IMAGE_CAPTURE_SUCCEED.register(new ImageCaptureSucceedAction());
	}

	private Pose getCurrentPose()
	{
		// Returns null without touching Realm when no pose id is set, and also returns null when
		// no Pose row has that id.
		String poseID = HvrHologramInterface.getInstance().getPoseId();
		Pose pose = null;
		if (poseID != null)
		{
			Realm realm = Realm.getDefaultInstance();
			pose = realm.where(Pose.class).equalTo("id", poseID).findFirst();
		}

		return pose;
	}

	private class ImageCaptureSucceedAction implements Action<Void>
	{
		@Override
		public void invoke(Void argument)
		{
			Pose pose = getCurrentPose();
			String poseId = null;
			String poseName =  "UNKNOWN";
			if (pose != null)
			{
				poseId = pose.getId();
				poseName = pose.getAnalyticsName();
			}
			getAnalyticsProvider().logEvent(CATEGORY_TAG, "Photo", poseName);

			//Track event data
			HoloBeta.TrackEventData beta = new HoloBeta.TrackEventData("photo");
			beta.pose_id = poseId;
			HoloHttpRequest.create("/api/v1/holobeta/track_event")
				.setRequestMethod("POST")
				.setBodyData(beta)
				.setAsync(true)
				.execute();
		}
	}

	private class VideoCaptureStopAction implements Action<Void>
	{
		@Override
		public void invoke(Void argument)
		{
			// Elapsed recording time; for example, a start at 1000 ms and a stop at 6500 ms gives
			// 5500 ms for logTiming.
			long videoCaptureSpan = System.currentTimeMillis() - mVideoStart;

			Pose pose = getCurrentPose();
			String poseId = null;
			String poseName =  "UNKNOWN";
			if (pose != null)
			{
				poseId = pose.getId();
				poseName = pose.getAnalyticsName();
			}
			getAnalyticsProvider().logEvent(CATEGORY_TAG, "Video", poseName);
			getAnalyticsProvider().logTiming(CATEGORY_TAG, "Video", poseName, videoCaptureSpan);
			mVideoStart = 0;

			//Track event data
			HoloBeta.TrackEventData beta = new HoloBeta.TrackEventData("video");
			beta.pose_id = poseId;
			HoloHttpRequest.create("/api/v1/holobeta/track_event")
				.setRequestMethod("POST")
				.setBodyData(beta)
				.setAsync(true)
				.execute();
		}
	}

	private class VideoCaptureStartAction implements Action<Void>
	{
		@Override
		public void invoke(Void argument)
		{
			mVideoStart = System.currentTimeMillis();
		}
	}
}
