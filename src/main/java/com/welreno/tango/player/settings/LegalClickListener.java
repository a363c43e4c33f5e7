/*
 * Opens the legal screen in the main overlay frame when a settings preference is tapped.
 */
package com.welreno.tango.player.settings;

import android.support.v7.preference.Preference;

import com.welreno.holo.android.R;

class LegalClickListener implements Preference.OnPreferenceClickListener {

    private final SettingsFragment fragment;

    LegalClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.getFragmentManager().beginTransaction()
                .replace(R.id.main_overlayFragmentFrame,
                         LegalFragment.newInstance())
                .addToBackStack(LegalFragment.TAG)
                .commit();

        return true;
    }
}
