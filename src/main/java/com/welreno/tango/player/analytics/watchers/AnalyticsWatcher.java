/*
 * Base for watchers that hook analytics logging onto app events: the final two-argument
 * beginWatching stores the application and provider first, then calls the subclass's
 * beginWatching, so registered actions can use both getters.
 */
package com.welreno.tango.player.analytics.watchers;

import android.app.Application;
import android.support.annotation.CallSuper;

import com.welreno.tango.player.analytics.AnalyticsProvider;

public abstract class AnalyticsWatcher
{
	private AnalyticsProvider mProvider;
	private Application mApplication;

	public abstract void beginWatching();

	public final void beginWatching(Application application, AnalyticsProvider provider)
	{
		mProvider = provider;
		mApplication = application;
		beginWatching();
	}

	@CallSuper
	public AnalyticsProvider getAnalyticsProvider()
	{
		return mProvider;
	}

	public Application getApplication()
	{
		return mApplication;
	}
}
