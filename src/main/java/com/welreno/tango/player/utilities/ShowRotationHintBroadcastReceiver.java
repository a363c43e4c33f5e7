/*
 * Reacts to hologram-change broadcasts by adding or removing the rotation hint fragment in the
 * main underlay frame. When a hologram is current and the hint has not yet been marked as shown,
 * the fragment is added once, found again by RotationHintFragment's tag. When no hologram is
 * current, that fragment is faded out. The fragment manager is held weakly, so once it has been
 * collected the receiver does nothing.
 */
package com.welreno.tango.player.utilities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.tango.player.fragments.RotationHintFragment;
import com.welreno.tango.player.unity.HologramInterface;
import com.welreno.tango.player.unity.HologramManager;

import java.lang.ref.WeakReference;

@SuppressLint("PrivateResource")
public class ShowRotationHintBroadcastReceiver extends BroadcastReceiver
{
	public static final String ACTION_HOLO_CHANGED = "ACTION_HOLO_CHANGED";
	private WeakReference<FragmentManager> fragmentManagerWeakReference;

	public ShowRotationHintBroadcastReceiver(FragmentManager fragmentManager)
	{
		this.fragmentManagerWeakReference = new WeakReference<>(fragmentManager);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		HologramInterface hologram = HologramManager.getCurrentHologram();
		FragmentManager fragmentManager = fragmentManagerWeakReference.get();

		// The fragment manager may already have been collected
		if (fragmentManager != null)
		{
			// The tag lookup keeps a repeated broadcast from adding a second copy of the hint.
			if (!Preferences.getInstance().hasShownHint("rotation") && hologram != null && fragmentManager.findFragmentByTag(RotationHintFragment.getTAG()) == null)
			{
				showHint(fragmentManager);
			}

			// Runs independently of the show check, so clearing the hologram removes the hint even
			// when it has already been marked as shown.
			if (hologram == null)
			{
				hideHint(fragmentManager);
			}
		}
	}

	private void showHint(FragmentManager fragmentManager)
	{
		Fragment fragment = fragmentManager.findFragmentByTag(RotationHintFragment.getTAG());

		if (fragment == null)
		{
			fragment = RotationHintFragment.newInstance();

			// commitNow applies the add synchronously, so the tag lookup on the next broadcast
			// already finds the fragment.
			fragmentManager.beginTransaction()
					.setCustomAnimations(com.facebook.R.anim.abc_fade_in, com.facebook.R.anim.abc_fade_out)
					.add(R.id.main_underlayFragmentFrame, fragment, RotationHintFragment.getTAG())
					.commitNow();
		}

	}

	private void hideHint(FragmentManager fragmentManager)
	{
		Fragment fragment = fragmentManager.findFragmentByTag(RotationHintFragment.getTAG());

		if (fragment != null)
		{
			// commit is asynchronous, so the removal runs later on the main thread.
			fragmentManager.beginTransaction()
					.setCustomAnimations(com.facebook.R.anim.abc_fade_in, com.facebook.R.anim.abc_fade_out)
					.remove(fragment)
					.commit();
		}
	}
}
