/*
 * Handles the logout result on the UI thread for a LogoutClickListener's fragment: it dismisses
 * the logout dialog, then shows the login options on success or a snackbar on failure.
 */
package com.welreno.tango.player.settings;

import android.app.Activity;

import com.welreno.holo.android.R;
import com.welreno.holo.util.SnackBarHelper;
import com.welreno.tango.player.utilities.UIAction;

class LogoutUiAction extends UIAction<Boolean> {

    private final LogoutClickListener listener;

    LogoutUiAction(LogoutClickListener listener, Activity activity) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public void invokeOnUi(Boolean success) {
        // By the time logout finishes the fragment's view may be gone, so all UI work is skipped
        // then.
        if (listener.fragment.getView() != null) {
            listener.fragment.getLogoutDialog().dismiss();

            if (success) {
                listener.fragment.formatForLoginState(false);
            } else {
                SnackBarHelper.showSnackbar(listener.fragment.getView(), R.string.login_subheading);
            }
        }
    }
}
