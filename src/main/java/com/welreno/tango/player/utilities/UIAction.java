/*
 * Makes invoke hop to the activity's UI thread before calling invokeOnUi; if the weakly held
 * activity has been collected, the call is dropped silently.
 */
package com.welreno.tango.player.utilities;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

@Deprecated
public abstract class UIAction<T> implements Action<T>
{
	private final WeakReference<Activity> activityWR;

	public UIAction(@NonNull Activity activity)
	{
		activityWR = new WeakReference<>(activity);
	}

	@Override
	public final void invoke(final T t)
	{
		if (activityWR.get() != null)
		{
			activityWR.get().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					invokeOnUi(t);
				}
			});
		}
	}

	public abstract void invokeOnUi(T t);
}
