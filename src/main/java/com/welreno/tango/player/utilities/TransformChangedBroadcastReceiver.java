/*
 * Tracks the transform state carried in each broadcast's "EXTRA_NEW_STATE" extra. When a broadcast
 * arrives while the previous state was "ROTATE", it marks the rotation hint as shown and fades out
 * the hint fragment. The activity is held weakly, so a destroyed activity is not kept alive.
 */
package com.welreno.tango.player.utilities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.welreno.holo.context.Preferences;
import com.welreno.tango.player.fragments.RotationHintFragment;
import com.facebook.R;

import java.lang.ref.WeakReference;

public class TransformChangedBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * Starts as "NONE", so the first broadcast never triggers the hint handling.
	 */
	private String oldState = "NONE";
	private WeakReference<AppCompatActivity> activityWeakReference;

	public TransformChangedBroadcastReceiver(AppCompatActivity activity)
	{
		this.activityWeakReference = new WeakReference<>(activity);
	}

	@SuppressLint("PrivateResource")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		AppCompatActivity activity = activityWeakReference.get();
		String newState = intent.getStringExtra("EXTRA_NEW_STATE");

		if (activity != null)
		{
			// Acts on the previous state, not the new one: any broadcast following a ROTATE state,
			// including a second ROTATE, counts as the user having rotated.
			if ("ROTATE".equals(oldState))
			{
				Preferences.getInstance().setHasShownHint("rotation", true);

				//hide rotation hint
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				Fragment fragment = fragmentManager.findFragmentByTag(RotationHintFragment.class.getSimpleName());

				if (fragment != null)
				{
					fragmentManager.beginTransaction()
							.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
							.remove(fragment)
							.commit();
				}
			}
		}

		// Updated even when the activity is gone, so oldState keeps following the sequence of
		// broadcasts.
		oldState = newState;
	}
}
