/*
 * Logs pose download start, finish, cancel and failure to the analytics provider, and reports
 * finished downloads to the server. One DownloadEndedAction per outcome is registered on
 * PoseDownloadManager, and each holds the outcome string it logs as the event action. Durations
 * come from the pose's own getDownloadStarted timestamp, so the watcher keeps no timing state. The
 * start action also classifies the active network using the Application stored by the base class.
 */
package com.welreno.tango.player.analytics.watchers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.StringDef;
import android.util.Log;

import com.welreno.holo.data.model.Pose;
import com.welreno.tango.player.model.browse.managers.PoseDownloadManager;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.HoloHttpRequest;
import com.welreno.tango.player.utilities.HttpRequest;
import com.google.gson.JsonObject;

public class DownloadAnalyticsWatcher extends AnalyticsWatcher
{
	private static final String CATEGORY_TAG = "Download";

	private static final String DOWNLOAD_FAILED = "Failed";
	private static final String DOWNLOAD_CANCELED = "Canceled";
	private static final String DOWNLOAD_FINISHED = "Finished";

	/**
	 * Restricts outcome parameters to the three outcome strings so lint flags any other value.
	 */
	@StringDef({DOWNLOAD_FINISHED, DOWNLOAD_CANCELED, DOWNLOAD_FAILED})
	@interface DownloadEndType
	{}

	@Override
	public void beginWatching()
	{
		//Download Analytics Actions
		PoseDownloadManager.POSE_DOWNLOAD_FINISHED.register(new DownloadEndedAction(DOWNLOAD_FINISHED));
		PoseDownloadManager.POSE_DOWNLOAD_CANCELED.register(new DownloadEndedAction(DOWNLOAD_CANCELED));
		PoseDownloadManager.POSE_DOWNLOAD_FAILED.register(new DownloadEndedAction(DOWNLOAD_FAILED));

		PoseDownloadManager.POSE_DOWNLOAD_STARTED.register(new DownloadStartedAction());
	}

	private class DownloadEndedAction implements Action<Pose>
	{
		@DownloadEndType
		private String mOutcome;

		public DownloadEndedAction(@DownloadEndType String outcome)
		{
			mOutcome = outcome;
		}

		@Override
		public void invoke(Pose argument)
		{
			// Time from the pose's recorded download start to now; a start at 2000 ms ending at
			// 9000 ms gives 7000 ms.
			long downloadTimeSpan = System.currentTimeMillis() - argument.getDownloadStarted();

			getAnalyticsProvider().logTiming(CATEGORY_TAG, mOutcome, argument.getAnalyticsName(), downloadTimeSpan);
			getAnalyticsProvider().logEvent(CATEGORY_TAG, mOutcome, argument.getAnalyticsName(), downloadTimeSpan);
			// Only completed downloads are registered with the server; canceled and failed ones go
			// only to analytics.
			if (mOutcome.equals(DOWNLOAD_FINISHED))
				registerDownloadWithServer(argument);
		}

		public void registerDownloadWithServer(Pose pose)
		{
			final String poseId = pose.getId();
			// Recomputed here rather than passed in, so it can be a few milliseconds later than
			// the logged value.
			long downloadTimeSpan = System.currentTimeMillis() - pose.getDownloadStarted();

			final JsonObject transferObject = new JsonObject();
			transferObject.addProperty("transfer_duration", downloadTimeSpan);

			// Runs the POST in doInBackground so the network request and its response check happen
			// off the calling thread.
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					String endpoint = String.format("/api/v1/holo-poses/%s/downloaded", poseId);
					HttpRequest.Response response = HoloHttpRequest.create(endpoint)
						.setRequestMethod("POST")
						.setContentType("application/json")
						.setBodyData(transferObject.toString())
						.execute();

					// Only a 200 status counts as registered; any other code, including other 2xx
					// codes, is logged as a failure.
					if (response.getResponseCode() == 200)
						Log.d("POSE", "Pose " + poseId + " registered download");
					else
						Log.e("POSE", "Pose " + poseId + " failed to register download");

					return null;
				}
			}.execute();
		}
	}

	private class DownloadStartedAction implements Action<Pose>
	{
		/**
		 * Numeric codes sent as the value of the SignalType event.
		 */
		private final int CONNECTION_NONE = -1;
		private final int CONNECTION_UNKNOWN = 0;
		private final int CONNECTION_WIFI = 1;
		private final int CONNECTION_MOBILE = 2;

		@Override
		public void invoke(Pose argument)
		{
			getAnalyticsProvider().logEvent(CATEGORY_TAG, "Started", argument.getAnalyticsName());

			int connectionType = CONNECTION_UNKNOWN;
			ConnectivityManager connectivityManager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

			// A connected Wi-Fi or mobile network selects those codes, and no active network gives
			// -1. Anything else, such as a disconnected or other-type network, stays 0.
			if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected())
				connectionType = CONNECTION_WIFI;
			else if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE && activeNetwork.isConnected())
				connectionType = CONNECTION_MOBILE;
			else if (activeNetwork == null)
				connectionType = CONNECTION_NONE;

			getAnalyticsProvider().logEvent(CATEGORY_TAG, "SignalType", argument.getAnalyticsName(), connectionType);
		}
	}
}
