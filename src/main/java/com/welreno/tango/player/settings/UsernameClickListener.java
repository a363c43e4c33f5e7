/*
 * Opens the username screen in the main overlay frame, pre-filled with the stored user's username,
 * when a settings preference is tapped.
 */
package com.welreno.tango.player.settings;

import android.support.v7.preference.Preference;

import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.api.message.User;

class UsernameClickListener implements Preference.OnPreferenceClickListener {

    private final SettingsFragment fragment;

    UsernameClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        User user = Preferences.getInstance().getUser();

        // With no stored user nothing opens, but the click still counts as handled. The back-stack
        // entry lets Back return to settings.
        if (user != null) {
            fragment.getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_overlayFragmentFrame, UsernameFragment.newInstance(fragment.getActivity(), user.getUsername()))
                    .addToBackStack(UsernameFragment.TAG)
                    .commit();
        }

        return true;
    }
}
