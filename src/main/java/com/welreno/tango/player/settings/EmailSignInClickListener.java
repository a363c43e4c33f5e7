/*
 * Starts email sign-in when a settings preference is tapped, handing the fragment and a new
 * LoginAction to the fragment's LoginManager, and reports the click as handled.
 */
package com.welreno.tango.player.settings;

import android.support.v7.preference.Preference;

class EmailSignInClickListener implements Preference.OnPreferenceClickListener {

    private final SettingsFragment fragment;

    EmailSignInClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.getLoginManager().emailSignIn(fragment, fragment.new LoginAction(fragment.getActivity()));

        return true;
    }
}
