/*
 * Abstract base for preference screens that puts an app bar with a toolbar above the preference
 * list. The toolbar is titled from the preference screen, and its back arrow pops the fragment
 * back stack. While the fragment is resumed, it follows system UI updates and pads the top of the
 * app bar by the status bar height. On resume it applies the current status first and then
 * registers for updates; on pause it deregisters.
 */
package com.welreno.tango.player.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welreno.holo.android.R;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;

public abstract class ToolbarSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Pads only the top of the app bar, for example by 24 pixels when statusHeight is 24. It calls
     * getView() without a null check, so it relies on being invoked only between onResume and
     * onPause, while the view exists.
     */
    private Action<DisplayUtilities.SystemUiStatus> onSystemUiStatusUpdate = new Action<DisplayUtilities.SystemUiStatus>() {
        @Override
        public void invoke(DisplayUtilities.SystemUiStatus systemUiStatus) {
            getView().findViewById(R.id.app_bar_layout).setPadding(0, systemUiStatus.statusHeight, 0, 0);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast to ViewGroup is needed so the app bar can be added as a child; the null guard
        // skips all toolbar setup if super returns no view.
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            view.setBackgroundColor(Color.WHITE);

            // Inflating against the parent gives the correct layout params, while attachToRoot
            // false lets the app bar be inserted at index 0 below, above the preference list.
            AppBarLayout appBarLayout = (AppBarLayout) inflater.inflate(R.layout.toolbar_settings, view, false);
            view.addView(appBarLayout, 0);

            Toolbar toolbar = appBarLayout.findViewById(com.google.android.gms.R.id.toolbar);
            toolbar.setTitle(getPreferenceScreen().getTitle());
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setNavigationIcon(R.drawable.ic_icon_holo_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applying the current status before registering makes the padding correct at once instead
        // of waiting for the next system UI change.
        onSystemUiStatusUpdate.invoke(DisplayUtilities.getCurrentSystemUiStatus());
        DisplayUtilities.SYSTEM_UI_UPDATED.register(onSystemUiStatusUpdate);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Deregistering here stops updates from reaching getView() once the fragment is no longer
        // in the foreground.
        DisplayUtilities.SYSTEM_UI_UPDATED.deregister(onSystemUiStatusUpdate);
    }
}
