/*
 * Builds the settings screen from an XML preference resource and links each preference to an
 * action: Facebook or email login and sign-up and logout through a LoginManager, legal and
 * username overlays, a feedback email, and the system notification settings. Login results return
 * through LoginAction, which either opens the username screen or shows the account category with a
 * welcome snackbar. Logout results switch the screen back to the login category. The account and
 * login categories are never shown together. onResume resyncs them with the logged-in state and
 * reapplies the color-correction switch to the AR camera.
 */
package com.welreno.tango.player.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.style.StyleSpan;
import android.view.MenuItem;

import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.event.SnackbarEvent;
import com.welreno.holo.data.api.message.User;
import com.welreno.holo.util.SnackBarHelper;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.HoloHttpRequest;
import com.welreno.tango.player.utilities.LoginManager;
import com.welreno.tango.player.utilities.StringUtilities;
import com.welreno.tango.player.utilities.UIAction;
import com.facebook.CallbackManager;
import com.unity3d.player.UnityPlayer;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends ToolbarSettingsFragment
{
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Static, so every instance fires the same events: OPENED from onAttach and CLOSED from
     * onDetach.
     */
    public static final Event<Void> SETTINGS_FRAGMENT_OPENED = new Event<>();
    public static final Event<Void> SETTINGS_FRAGMENT_CLOSED = new Event<>();

    /**
     * Both are created in onCreatePreferences, so getLoginManager returns null before that runs.
     */
    private LoginManager loginManager;
    private CallbackManager callbackManager;

    /**
     * Kept as fields because formatForLogin removes both categories from the screen and adds one
     * back. A removed category can only be found again through these references.
     */
    private PreferenceCategory categoryAccount;
    private PreferenceCategory categoryLogin;

    private SwitchPreferenceCompat preferenceDynamicColorCorrection;

    /**
     * Shown while logout runs, and dismissed by the logout callback or in onDestroy.
     */
    private LogoutDialog logoutDialog;

    public static SettingsFragment newInstance()
    {
        SettingsFragment fragment = new SettingsFragment();
        // Fades in on enter and fades out on return and exit.
        fragment.setEnterTransition(new android.transition.Fade(android.transition.Fade.IN));
        fragment.setReturnTransition(new android.transition.Fade(android.transition.Fade.OUT));
        fragment.setExitTransition(new android.transition.Fade(android.transition.Fade.OUT));
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Must come first so the findPreference calls below resolve. Each key must exist in this
        // resource, because the results are used without null checks.
        addPreferencesFromResource(R.xml.settings);

        callbackManager = CallbackManager.Factory.create();
        loginManager = new LoginManager();
        // The CallbackManager is shared with LoginManager so that Facebook results forwarded in
        // onActivityResult reach the login flow.
        loginManager.setCallbackManager(callbackManager);

        categoryAccount = (PreferenceCategory) findPreference("account");
        categoryLogin = (PreferenceCategory) findPreference("login");

        Preference preferenceLogout = findPreference("logout");
        Preference preferenceFacebookLogin = findPreference("login_facebook");
        Preference preferenceEmailLogin = findPreference("login_email");
        Preference preferenceSignUp = findPreference("sign_up");
        Preference preferenceUsername = findPreference("username");

        Preference preferenceBuildVersion = findPreference("build_version");
        Preference preferenceLegal = findPreference("legal");
        Preference preferenceStorage = findPreference("storage_limit");
        Preference preferenceFeedback = findPreference("feedback");
        Preference preferenceNotifications = findPreference("notifications");

        // The summary is a fixed build string, and the same string goes into the feedback email.
        preferenceBuildVersion.setSummary("2.2.3-588b2d1");

        preferenceDynamicColorCorrection = (SwitchPreferenceCompat) findPreference("dynamic_color_correction");
        preferenceDynamicColorCorrection.setOnPreferenceChangeListener((preference, newValue) ->
        {
            // Applies the new switch value to the camera at once. Returning true accepts the
            // change so the preference stores it.
            applyColorCorrection((Boolean) newValue);
            return true;
        });

        preferenceStorage.setOnPreferenceChangeListener((preference, newValue) ->
        {
            // Any change to the storage limit resets the user's stored confirmation of that limit
            // to false.
            Preferences.getInstance().setUserConfirmedStorageLimit(false);
            return true;
        });

        preferenceLegal.setOnPreferenceClickListener((preference) ->
        {
            // Same overlay and back-stack pattern as LegalClickListener, so Back returns to
            // settings.
            getFragmentManager().beginTransaction()
                                .replace(R.id.main_overlayFragmentFrame, LegalFragment.newInstance())
                            .addToBackStack(LegalFragment.TAG)
                                .commit();

            return true;
        });

        // Created once per preference build with the fragment's context, and reused for every
        // logout.
        logoutDialog = new LogoutDialog(getContext());

        preferenceLogout.setOnPreferenceClickListener((preference) ->
        {
            // The dialog goes up before the logout call, and only the callback below takes it down
            // again.
            logoutDialog.show();

            loginManager.logOut(new UIAction<Boolean>(getActivity())
            {
                @Override
                public void invokeOnUi(Boolean success)
                {
                    // The view can be destroyed before logout finishes. Without this check,
                    // dismissing or showing a snackbar would touch a dead UI.
                    if (getView() != null)
                    {
                        logoutDialog.dismiss();

                        if (success)
                        {
                            // After a successful logout, the login category replaces the account
                            // category.
                            formatForLogin(false);
                        }
                        else
                        {
                            SnackBarHelper.showSnackbar(getView(), R.string.logout_failure_message);
                        }
                    }
                }
            });

            return true;
        });

        preferenceFacebookLogin.setOnPreferenceClickListener((preference) ->
        {
            // Each tap creates a new LoginAction bound to the current activity. The email sign-in
            // and sign-up handlers below do the same.
            loginManager.facebookLogin(SettingsFragment.this, new LoginAction(getActivity()));

            return true;
        });

        preferenceEmailLogin.setOnPreferenceClickListener((preference) ->
        {
            loginManager.emailSignIn(SettingsFragment.this, new LoginAction(getActivity()));

            return true;
        });

        preferenceSignUp.setOnPreferenceClickListener((preference) ->
        {
            loginManager.emailSignUp(SettingsFragment.this, new LoginAction(getActivity()));

            return true;
        });

        preferenceUsername.setOnPreferenceClickListener((preference) ->
        {
            // With no stored user the tap still counts as handled, but nothing opens.
            User user = Preferences.getInstance().getUser();
            if (user != null)
            {
                getFragmentManager().beginTransaction()
                                    .replace(R.id.main_overlayFragmentFrame,
                                             UsernameFragment.newInstance(getActivity(), user.getUsername()))
                                    .addToBackStack(UsernameFragment.TAG)
                                    .commit();
            }

            return true;
        });

        preferenceFeedback.setOnPreferenceClickListener((Preference preference) ->
        {
            // The mailto URI and EXTRA_EMAIL both carry the support address, so mail apps that
            // read either one get the recipient.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.support_email), null));

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) } );
            // The template is filled in order with the Android release, device brand, model and
            // build string.
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.support_email_template,
                                                              Build.VERSION.RELEASE, Build.BRAND, Build.MODEL, "2.2.3-588b2d1"));

            // The chooser lets the user pick a mail app on every tap instead of using a saved
            // default.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));

            return true;
        });

        preferenceNotifications.setOnPreferenceClickListener((Preference preference) ->
        {
            Intent settingsIntent = new Intent();
            // Opens the system notification settings for this app. The app_package and app_uid
            // extras and EXTRA_APP_PACKAGE are all set so the settings screen can identify the app
            // across Android versions.
            settingsIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

            settingsIntent.putExtra("app_package", getContext().getPackageName());
            settingsIntent.putExtra("app_uid", getContext().getApplicationInfo().uid);
            settingsIntent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            startActivity(settingsIntent);

            return true;
        });
    }

    /**
     * Both categories are removed before one is re-added, so repeated calls never add a duplicate.
     * For example, true leaves only the account category and false leaves only the login category.
     */
    private void formatForLogin(boolean loggedIn)
    {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        preferenceScreen.removePreference(categoryLogin);
        preferenceScreen.removePreference(categoryAccount);

        if (loggedIn)
            preferenceScreen.addPreference(categoryAccount);
        else
            preferenceScreen.addPreference(categoryLogin);
    }

    // Accessors for the preference click listeners in this package.
    LogoutDialog getLogoutDialog()
    {
        return logoutDialog;
    }

    LoginManager getLoginManager()
    {
        return loginManager;
    }

    /**
     * Package-level entry point so LogoutUiAction can call the private formatForLogin.
     */
    void formatForLoginState(boolean loggedIn)
    {
        formatForLogin(loggedIn);
    }

    /**
     * Enables or disables color correction on the AR camera.
     * @param checked Whether the color correction component should be active.
     */
    void applyColorCorrection(boolean checked) {
        // Sends the command to the Unity object named ARCamera with an empty argument.
        if (checked)
            UnityPlayer.UnitySendMessage("ARCamera", "EnableColorTransfer", "");
        else
            UnityPlayer.UnitySendMessage("ARCamera", "DisableColorTransfer", "");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fired after the fragment is attached. CLOSED is fired before the base detach.
        SETTINGS_FRAGMENT_OPENED.invoke();
    }

    @Override
    public void onDetach()
    {
        SETTINGS_FRAGMENT_CLOSED.invoke();
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-reads the login state each time the screen resumes, so the visible category matches
        // it.
        formatForLogin(HoloHttpRequest.isLoggedIn());
        // Ensure color correction status is accurate.
        applyColorCorrection(preferenceDynamicColorCorrection.isChecked());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwarded to the CallbackManager first so a Facebook login started from this fragment
        // receives its result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Dismisses the dialog if an unfinished logout left it open, so it does not outlive the
        // fragment.
        if (logoutDialog.isShowing())
        {
            logoutDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            // The toolbar home button pops the back stack, and every other item goes to the base
            // class.
            case android.R.id.home:
                getFragmentManager().popBackStack();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Inner (non-static) class so it can call the fragment's getActivity, getFragmentManager and
     * formatForLogin. Outside this class it is created as fragment.new LoginAction(...).
     */
    class LoginAction extends UIAction<User>
    {
        LoginAction(Activity activity)
        {
            super(activity);
        }

        @Override
        public void invokeOnUi(User user)
        {
            // Nothing is shown once the user has left this screen.
            if (user != null && getActivity() != null)
            {
                // A null username-updated value sends the user to the username screen instead of
                // the welcome message.
                if (user.getUsernameUpdated() == null)
                {
                    FragmentTransaction ft = getFragmentManager().beginTransaction()
                            .replace(R.id.main_overlayFragmentFrame,
                                    UsernameFragment.newInstance(getActivity(), user.getUsername()))
                            .addToBackStack(UsernameFragment.TAG);
                    ft.commit();
                }
                else
                {
                    formatForLogin(HoloHttpRequest.isLoggedIn());
                    // Posts the welcome snackbar through EventBus with the username in bold, found
                    // by addStyleToSubstring in the formatted message.
                    EventBus.getDefault().post(new SnackbarEvent(
                            StringUtilities.addStyleToSubstring(getString(R.string.snackbar_welcome_login_message, user.getUsername()),
                                    user.getUsername(), new StyleSpan(Typeface.BOLD))));
                }
            }
            else if (getView() != null)
            {
                // Reached when no user came back, or when the activity is gone but the view
                // remains. The failure snackbar is posted through EventBus.
                SnackbarEvent event = new SnackbarEvent(getString(R.string.login_failure_try_again));
                EventBus.getDefault().post(event);
            }
        }
    }
}
