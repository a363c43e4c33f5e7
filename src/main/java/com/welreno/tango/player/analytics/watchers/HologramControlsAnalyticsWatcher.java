/*
 * Logs presses of the hologram control buttons in SecondaryControlsFragment, one event per press
 * under the UI category. beginWatching registers a separate ControlsButtonPressAction for each of
 * the seven buttons, and each action carries the button label used as the event action. At press
 * time the action resolves the pose currently shown by HvrHologramInterface to label the event.
 */
package com.welreno.tango.player.analytics.watchers;

import com.welreno.holo.data.model.Pose;
import com.welreno.tango.player.ar.fragments.SecondaryControlsFragment;
import com.welreno.tango.player.unity.HvrHologramInterface;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.RealmUtilities;

public class HologramControlsAnalyticsWatcher extends AnalyticsWatcher
{
	private static final String TAG = "UI";
	private static final String BUTTON_RESET = "Reset";
	private static final String BUTTON_RECENTER = "Recenter";
	private static final String BUTTON_TRASH = "Trash";
	private static final String BUTTON_PLAY = "Play";
	private static final String BUTTON_PAUSE = "Pause";
	private static final String BUTTON_MUTE = "Mute";
	private static final String BUTTON_UNMUTE = "Unmute";

	@Override
	public void beginWatching()
	{
		//Playback Actions
		SecondaryControlsFragment.BUTTON_PRESSED_PLAY.register(new ControlsButtonPressAction(BUTTON_PLAY));
		SecondaryControlsFragment.BUTTON_PRESSED_PAUSE.register(new ControlsButtonPressAction(BUTTON_PAUSE));

		//Volume Adjustment
		SecondaryControlsFragment.BUTTON_PRESSED_MUTE.register(new ControlsButtonPressAction(BUTTON_MUTE));
		SecondaryControlsFragment.BUTTON_PRESSED_UNMUTE.register(new ControlsButtonPressAction(BUTTON_UNMUTE));

		//Other Functions
		SecondaryControlsFragment.BUTTON_PRESSED_TRASH.register(new ControlsButtonPressAction(BUTTON_TRASH));
		SecondaryControlsFragment.BUTTON_PRESSED_RESET.register(new ControlsButtonPressAction(BUTTON_RESET));
		SecondaryControlsFragment.BUTTON_PRESSED_RECENTER.register(new ControlsButtonPressAction(BUTTON_RECENTER));
	}

	private class ControlsButtonPressAction implements Action<Void>
	{
		/**
		 * Button label fixed at registration and sent as the event action.
		 */
		private String mButtonName;

		public ControlsButtonPressAction(String buttonName)
		{
			mButtonName = buttonName;
		}

		@Override
		public void invoke(Void argument)
		{
			// Stays UNKNOWN when no hologram interface instance exists or when no Pose matches its
			// pose id.
			String currentPoseName = "UNKNOWN";
			HvrHologramInterface unityInterface =  HvrHologramInterface.getInstance();
			if (unityInterface != null)
			{
				// Looked up fresh on each press, so the label follows whichever pose is current.
				Pose currentPose = RealmUtilities.getById(Pose.class, unityInterface.getPoseId());
				if (currentPose != null)
					currentPoseName = currentPose.getAnalyticsName();
			}

			getAnalyticsProvider().logEvent(TAG, mButtonName, currentPoseName);
		}
	}
}
