package com.welreno.tango.player.views.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.welreno.tango.player.utilities.DisplayUtilities;

/**
 * Hides the soft keyboard when the view it is set on is touched, e.g. the background of a form.
 * The touch is not consumed.
 */
public class OnTouchHideKeyboardListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && v.getWindowToken() != null) {
            DisplayUtilities.hideKeyboard(v.getContext(), v.getWindowToken());
        }
        return false;
    }
}
