/*
 * Shows the fragment's logout dialog and starts logout, passing a LogoutUiAction that handles the
 * result.
 */
package com.welreno.tango.player.settings;

import android.support.v7.preference.Preference;

class LogoutClickListener implements Preference.OnPreferenceClickListener {

    /**
     * Package-private because LogoutUiAction reads it to reach the fragment.
     */
    final SettingsFragment fragment;

    LogoutClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.getLogoutDialog().show();

        fragment.getLoginManager().logOut(new LogoutUiAction(this, fragment.getActivity()));

        return true;
    }
}
