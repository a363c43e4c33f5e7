/*
 * Fragment with no state or listeners that only inflates a fixed splash layout; attachToRoot is
 * false because the fragment framework attaches the returned view itself.
 */
package com.welreno.tango.player.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welreno.holo.android.R;
import com.welreno.tango.player.core.HoloFragment;

public class ActivatingEmailFragment extends HoloFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_activate_splash, container, false);
    }
}
