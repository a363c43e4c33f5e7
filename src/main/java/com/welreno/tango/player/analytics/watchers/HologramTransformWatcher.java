/*
 * Logs the start of each move, zoom or rotate gesture on the hologram, labelled by whether a video
 * recording is in progress. Capture start and stop actions flip the shared mRecordingTag, and the
 * three TransformWatcher instances read it when their transform begins.
 */
package com.welreno.tango.player.analytics.watchers;

import android.support.annotation.StringDef;

import com.welreno.tango.player.ar.CaptureManager;
import com.welreno.tango.player.unity.HologramInterface;
import com.welreno.tango.player.utilities.Action;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class HologramTransformWatcher extends AnalyticsWatcher
{
	private static final String TAG = "Transform";
	private static final String RECORDING_ACTIVE = "While Recording";
	private static final String RECORDING_INACTIVE = "Before Recording";
	private static final String MOVE = "Move";
	private static final String ZOOM = "Zoom";
	private static final String ROTATE = "Rotate";

	/**
	 * Source-only marker that limits transform type parameters to the three names.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@StringDef({MOVE, ZOOM, ROTATE})
	@interface TransformType { }

	/**
	 * Shared between the capture actions and every TransformWatcher. It starts at Before Recording
	 * and changes only on capture start and stop events.
	 */
	private String mRecordingTag;

	public HologramTransformWatcher()
	{
		super();
		// capture state in case we're measuring transforms with recording in progress
		mRecordingTag = RECORDING_INACTIVE;
	}

	@Override
	public void beginWatching()
	{
		//Recording State
		CaptureManager.VIDEO_CAPTURE_START.register(new Action<Void>()
		{
			@Override
			public void invoke(Void argument)
			{
				mRecordingTag = RECORDING_ACTIVE;
			}
		});

		CaptureManager.VIDEO_CAPTURE_STOPPING.register(new Action<Void>()
		{
			@Override
			public void invoke(Void argument)
			{
				mRecordingTag = RECORDING_INACTIVE;
			}
		});

		HologramInterface.HOLOGRAM_TRANSFORM_MOVE_STARTED.register(new TransformWatcher(MOVE));
		HologramInterface.HOLOGRAM_TRANSFORM_ZOOM_STARTED.register(new TransformWatcher(ZOOM));
		HologramInterface.HOLOGRAM_TRANSFORM_ROTATE_STARTED.register(new TransformWatcher(ROTATE));
	}

	private class TransformWatcher implements Action<HologramInterface>
	{
		String mTransformType;

		public TransformWatcher(@TransformType String transformType)
		{
			mTransformType = transformType;
		}

		@Override
		public void invoke(HologramInterface unityInterface)
		{
			// The transform name is the event action and the recording state is its label; for
			// example, a zoom during a video logs Zoom with While Recording.
			getAnalyticsProvider().logEvent(TAG, mTransformType, mRecordingTag);
		}
	}
}
