/*
 * Email entry step of the login flow, built on InputFragment. newInstance fills the title, hint,
 * button text and email keyboard type as arguments. On submit, the input is checked against a
 * loose pattern. A valid address is passed to a parent fragment that implements
 * LoginInputListener, and an invalid one gets an inline error.
 */
package com.welreno.tango.player.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.widget.Button;

import com.welreno.holo.android.R;

import java.util.regex.Pattern;

public class EmailFragment extends InputFragment {


    Pattern pattern = Pattern.compile(".+@.+\\..+");

    public static EmailFragment newInstance(Context context) {
        EmailFragment fragment = new EmailFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_TITLE, context.getString(R.string.login_email_input_title));
        arguments.putString(ARG_HINT, context.getString(R.string.login_email_input_hint));
        arguments.putString(ARG_BUTTON_TEXT, context.getString(R.string.login_email_input_button_title));
        arguments.putInt(ARG_INPUT_TYPE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void onSubmit(String input) {
        Button button = getButton();
        // Acting only while the button is tagged visible stops repeat taps from submitting twice.
        if (button != null && button.getTag().equals(BUTTON_MODE_VISIBLE)) {
            setButtonMode(BUTTON_MODE_WAITING);
            if (emailIsValid(input)) {
                Fragment parent = getParentFragment();
                if (parent instanceof LoginInputListener) {
                    ((LoginInputListener) parent).onEmailInput(input, true);
                }
            } else {
                setError(getString(R.string.login_email_input_bad_http_request));
            }
            // Reset on both branches, so the button is usable again after an error.
            setButtonMode(BUTTON_MODE_VISIBLE);
        }
    }

    private boolean emailIsValid(String email) {
        return pattern.matcher(email).matches();
    }

}
