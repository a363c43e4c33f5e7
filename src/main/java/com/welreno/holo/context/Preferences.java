/*
 * Keeps the app's persisted settings and signed-in session in one process-wide object backed by
 * the default SharedPreferences. initialize must run before getInstance, which throws otherwise.
 * The constructor loads stored values into fields, and most setters write the field and the stored
 * copy together. Setting the auth token can fetch the current user asynchronously, and setting the
 * user notifies listeners, refreshes several content managers and registers with Mixpanel. Storage
 * confirmation, hints, per-file hologram sets and the AWS token are read straight from storage on
 * each call instead of being cached.
 */
package com.welreno.holo.context;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.welreno.androidutils.services.AWSS3NetworkManager;
import com.welreno.holo.data.api.message.AuthTokenMessage;
import com.welreno.holo.data.api.message.UserProfileUpdateMessage;
import com.welreno.holo.data.api.message.User;
import com.welreno.tango.player.model.browse.managers.CollectionManager;
import com.welreno.tango.player.model.browse.managers.FilterManager;
import com.welreno.tango.player.model.browse.managers.PoseManager;
import com.welreno.tango.player.model.browse.managers.PostEffectManager;
import com.welreno.tango.player.model.browse.managers.PromotionManager;
import com.welreno.tango.player.notifications.NotificationManager;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.HoloHttpRequest;
import com.welreno.tango.player.utilities.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Provide global context object to help keep track of all the preferences
 */

public class Preferences
{
	/**
	 * Hint key accepted by hasShownHint and setHasShownHint; it is stored as
	 * "shown_hint_rotation".
	 */
	public static final String	HINT_ROTATION		= "rotation";

	private static final String TAG = "Preferences";

	private static final String HINT_PREFIX = "shown_hint_";
	private static final String KEY_AUTH_TOKEN = "com.welreno.holo.android.AUTH_TOKEN";
	private static final String KEY_USER = "com.welreno.holo.android.USER";
	private static final String KEY_MOBILE_DOWNLOAD_ENABLED = "com.welreno.holo.android.MOBILE_DOWNLOAD_ENABLED";
	private static final String KEY_BIRTHDAY = "com.welreno.holo.android.BIRTHDAY";
	/** A flag for whether this is the user's first ever Holo use */
	private static final String KEY_NEW_USER = "com.welreno.holo.android.FIRST_TIME_USER";
	private static final String KEY_LOCALE = "com.welreno.holo.android.LOCALE";
	/**
	 * Key prefix for the per-file set of holograms used */
	private static final String KEY_FILE_HOLOGRAMS_USED = "com.welreno.holo.android.FILE_HOLOGRAMS_USED";
	private static final String KEY_STORAGE_CONFIRMED = "com.welreno.holo.android.KEY_STORAGE_CONFIRMED";
	private static final String KEY_LAST_UNPACKED_OBB = "com.welreno.holo.android.LAST_UNPACKED_OBB";
	/** The preference file name. See {@link Context#getSharedPreferences(String, int)}. */
	private static final String PRIVATE_PREFERENCES_NAME = "holo_shared_preferences_private";
	/**
	 * Holds the random per-install id that the constructor writes once.
	 */
	private static final String KEY_IDENTITY = "holo_user_identity";
	private static final String AWS_ACCESS_TOKEN_KEY = "holo_aws_access_token";

	/**
	 * Fired near the end of every setUser call, including when the user is cleared.
	 */
	public static final Event<Void> USER_UPDATED = new Event<>();

	/**
	 * Single instance created by initialize. It keeps the application context rather than the
	 * caller's, so holding it statically does not hold on to an activity.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Preferences preferences;

	private User user;
	private boolean mobileDownloadEnabled;
	private long birthday;
	private boolean newUser;
	private static String sLastUnpackedObb;
	private String identity;
	private AuthTokenMessage authToken;
	private String locale;
	private Context context;
	private SharedPreferences sharedPreferences;

	public static Preferences getInstance()
	{
		// Throws instead of creating lazily, because creating needs a Context that only initialize
		// receives.
		if (preferences == null)
		{
			throw new IllegalStateException("Preferences.initialize(Context) must be called before Preferences.getInstance()");
		}

		return preferences;
	}

	/**
	 * Initialize global context for the application
	 *
	 * @param context
	 */
	static void initialize(Context context)
	{
		// Later calls are ignored, so the first context passed wins.
		if (preferences == null)
		{
			preferences = new Preferences(context);
		}
	}

	private Preferences(@NonNull Context context)
	{
		this.context = context.getApplicationContext();
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Created once and kept across launches, so getIdentity stays the same until the app data
		// is cleared.
		if (!sharedPreferences.contains(KEY_IDENTITY))
		{
			// generate and store a local id for this user on this app.
			sharedPreferences.edit().putString(KEY_IDENTITY, UUID.randomUUID().toString()).apply();
		}

		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-DD'T'HH:mm:ss.SSSZ").create();

		this.identity = sharedPreferences.getString(KEY_IDENTITY, null);

		// With no stored JSON, getString returns null and Gson yields null, so a fresh install
		// starts with no token and no user.
		authToken = gson.fromJson(sharedPreferences.getString(KEY_AUTH_TOKEN, null), AuthTokenMessage.class);
		user = gson.fromJson(sharedPreferences.getString(KEY_USER, null), User.class);
		mobileDownloadEnabled = sharedPreferences.getBoolean(KEY_MOBILE_DOWNLOAD_ENABLED, false);
		birthday = sharedPreferences.getLong(KEY_BIRTHDAY, 0);
		// Defaults to true until setNewUser(false) has been stored.
		newUser = sharedPreferences.getBoolean(KEY_NEW_USER, true);
		locale = sharedPreferences.getString(KEY_LOCALE, null);

		// Overwrites the stored locale read just above, so getLocale reflects the device setting
		// at startup.
		String currentLocale = context.getResources().getConfiguration().locale.toString();
		setLocale(currentLocale); // store the device's current locale

		sLastUnpackedObb = sharedPreferences.getString(KEY_LAST_UNPACKED_OBB, null);
	}

	public String getIdentity()
	{
		return identity;
	}

	public AWSS3NetworkManager.CognitoAccessToken getAWSAccessToken()
	{
		String token = sharedPreferences.getString(AWS_ACCESS_TOKEN_KEY, null);
		// Returns null when nothing has been stored. It uses a plain Gson, not the date-formatted
		// one.
		return token != null ? new Gson().fromJson(token, AWSS3NetworkManager.CognitoAccessToken.class) : null;
	}

	public void setAWSAccessToken(AWSS3NetworkManager.CognitoAccessToken token)
	{
		String tokenString = new Gson().toJson(token);
		sharedPreferences.edit().putString(AWS_ACCESS_TOKEN_KEY, tokenString).apply();
	}

	private void updateMixpanelRegistration()
	{
		// register with mixpanel
		if (user != null)
		{
			// Only runs for a signed-in user; the user's id becomes the Mixpanel identity for both
			// events and people.
			String appId = user.getId();
			MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
			mixpanel.identify(appId);
			mixpanel.getPeople().identify(appId);
			mixpanel.getPeople().initPushHandling("YOUR_GCM_SENDER_ID");
			mixpanel.flush();

			// Passes Mixpanel's push registration id on after push handling has been set up.
			NotificationManager.sendDeviceNotificationToken(mixpanel.getPeople().getPushRegistrationId());
			Log.d(TAG, "Registered user " +  user.getId() + " with Mixpanel");
		}
	}

	@Nullable
	public AuthTokenMessage getAuthToken()
	{
		return authToken;
	}

	public void setAuthToken(AuthTokenMessage authToken)
	{
		this.authToken = authToken;

		// A non-null token is persisted, and the user is fetched only if none is cached. A null
		// token signs out by removing the token and clearing the user.
		if (authToken != null)
		{
			sharedPreferences.edit().putString(KEY_AUTH_TOKEN, new Gson().toJson(authToken)).apply();

			// get user
			if (user == null)
			{
				// The request runs asynchronously, and its callback ignores invalid responses,
				// which leaves user null until a later call.
				HttpRequest request = HoloHttpRequest.create("/api/v1/users/me")
						.setContentType("application/json")
						.setAsync(true)
						.setAsyncUiCallback(new Action<HttpRequest.Response>()
						{
							@Override
							public void invoke(HttpRequest.Response response)
							{
								if (response.isValid())
								{
									UserResponse userResponse = (UserResponse) response.asObject(UserResponse.class);
									User user = userResponse.data;
									// Goes through getInstance, which returns this same instance,
									// so all of setUser's side effects run.
									Preferences.getInstance().setUser(user);
								}
							}
						});
				request.execute();
			}
		}
		else
		{
			sharedPreferences.edit().remove(KEY_AUTH_TOKEN).apply();
			// Triggers the same notifications and manager refreshes as signing in.
			setUser(null);
		}
	}

	@Nullable
	public User getUser()
	{
		return user;
	}

	public void setUser(@Nullable User user)
	{
		this.user = user;

		if (user == null)
		{
			sharedPreferences.edit().remove(KEY_USER).apply();
		}
		else
		{
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-DD'T'HH:mm:ss.SSSZ").create();
			sharedPreferences.edit().putString(KEY_USER, gson.toJson(user)).apply();
		}

		// Runs on every change, including null: listeners first, then the pose, promotion, filter,
		// collection and post-effect managers, then Mixpanel, which skips a null user.
		USER_UPDATED.invoke();
		PoseManager.updatePoses();
		PromotionManager.updatePromotions();
		FilterManager.updateFilters();
		CollectionManager.INSTANCE.sync();
		PostEffectManager.INSTANCE.sync();

		// register with mixpanel
		updateMixpanelRegistration();
	}

	public String getLocale()
	{
		return locale;
	}

	public void setLocale(String sLocale)
	{
		this.locale = sLocale;

		if (sLocale == null)
		{
			sharedPreferences.edit().remove(KEY_LOCALE).apply();
		}
		else
		{
			// strip the POSIX variant before storing
			String validLocale = sLocale.replace("__POSIX", "").replace("_POSIX", "");

			// The order of the two replacements matters. "en__POSIX" loses "__POSIX" and becomes
			// "en", while "en_US_POSIX" only matches "_POSIX" and becomes "en_US". The field above
			// keeps the argument unchanged.
			sharedPreferences.edit().putString(KEY_LOCALE, validLocale).apply();
		}
	}

	public boolean isNewUser()
	{
		return newUser;
	}

	public void setNewUser(boolean newUser)
	{
		this.newUser = newUser;
		sharedPreferences.edit().putBoolean(KEY_NEW_USER, newUser).apply();
	}

	public void setFileHologramsUsed(String filename, Set<String> metadata)
	{
		// Each file gets its own key, made of the prefix, "/" and the filename, so clearing one
		// file leaves the others alone.
		sharedPreferences.edit().putStringSet(KEY_FILE_HOLOGRAMS_USED + "/" + filename, metadata).apply();
	}

	public Set<String> getFileHologramsUsed(String filename)
	{
		// Returns a new empty set when nothing is stored. Under the SharedPreferences contract, a
		// set returned from storage must not be modified.
		return sharedPreferences.getStringSet(KEY_FILE_HOLOGRAMS_USED + "/" + filename, new HashSet<String>());
	}

	public void clearFileHologramsUsed(String filename)
	{
		sharedPreferences.edit().remove(KEY_FILE_HOLOGRAMS_USED + "/" + filename).apply();
	}


	public boolean isMobileDownloadEnabled()
	{
		// Re-reads storage on each call and uses the cached value only as the default, so writes
		// made through getSharedPreferences are picked up.
		mobileDownloadEnabled = sharedPreferences.getBoolean(KEY_MOBILE_DOWNLOAD_ENABLED, mobileDownloadEnabled);
		return mobileDownloadEnabled;
	}

	public void setMobileDownloadEnabled(boolean enabled)
	{
		this.mobileDownloadEnabled = enabled;
		sharedPreferences.edit().putBoolean(KEY_MOBILE_DOWNLOAD_ENABLED, enabled).apply();
	}

	public boolean hasUserConfirmedStorageLimit()
	{
		return sharedPreferences.getBoolean(KEY_STORAGE_CONFIRMED, false);
	}

	public void setUserConfirmedStorageLimit(boolean confirmed)
	{
		sharedPreferences.edit().putBoolean(KEY_STORAGE_CONFIRMED, confirmed).apply();
	}

	public String getLastUnpackedObb()
	{
		return sLastUnpackedObb;
	}

	public void setLastUnpackedObb(String lastUnpackedObb)
	{
		// The field is static, so the value belongs to the class rather than the instance.
		Preferences.sLastUnpackedObb = lastUnpackedObb;
		sharedPreferences.edit().putString(KEY_LAST_UNPACKED_OBB, sLastUnpackedObb).apply();
	}

	public boolean isBirthdayRequested()
	{
		// Zero is the unset value, so any nonzero stored value counts as requested.
		return birthday != 0;
	}

	public void setBirthdayRequested(long birthday)
	{
		this.birthday = birthday;
		// commit writes synchronously before the profile request is sent, unlike the apply used
		// elsewhere.
		sharedPreferences.edit().putLong(KEY_BIRTHDAY, this.birthday).commit();

		// Sent as a POST with a header asking the server to treat it as a PATCH. The asynchronous
		// result is not checked.
		HttpRequest request = HoloHttpRequest.create("/api/v1/users/me/profile")
				.setContentType("application/json")
				.addRequestProperty("X-HTTP-Method-Override", "PATCH")
				.setRequestMethod("POST")
				.setAsync(true)
				.setBodyData(new UserProfileUpdateMessage(birthday));

		request.execute();
	}

	public SharedPreferences getSharedPreferences()
	{
		return sharedPreferences;
	}

	public int getStorageLimit()
	{
		// The limit is stored as a string and defaults to 500. A non-numeric stored value throws
		// NumberFormatException.
		return Integer.parseInt(sharedPreferences.getString("storage_limit", "500"));
	}

	public boolean hasShownHint(@HintType String hint)
	{
		// The key is HINT_PREFIX plus the hint, for example "shown_hint_rotation"; a hint that was
		// never set reads false.
		return sharedPreferences.getBoolean(HINT_PREFIX + hint, false);
	}

	public void setHasShownHint(@HintType String hint, boolean hasShownHint)
	{
		sharedPreferences.edit().putBoolean(HINT_PREFIX + hint, hasShownHint).apply();
	}

	/**
	 * Marker for hint key strings that exists only in source and is not kept at runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@interface HintType {}

	/**
	 * Envelope for the /api/v1/users/me response; its data field holds the user.
	 */
	private class UserResponse {
		User data;
	}
}
