/*
 * Password step of sign-in or sign-up, built on the single-field input screen. The mode argument
 * picks the title, shows the forgot-password link in sign-in mode and hides the terms text in
 * sign-up mode. On submit, passwords shorter than 8 characters get an error. Longer ones put the
 * button in waiting mode and are passed to a parent fragment that implements LoginInputListener,
 * together with this fragment so the parent can report errors back.
 */
package com.welreno.tango.player.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welreno.holo.android.R;

public class PasswordFragment extends InputFragment {
    public static final String TAG = PasswordFragment.class.getSimpleName();
    // indexed by login mode: 0 = sign in, 1 = sign up
    private static final String[] TITLES = {"Sign In", "Sign Up"};
    private static final String ARG_LOGIN_MODE = TAG + ".ARG_LOGIN_MODE";
    private int mode;

    public static PasswordFragment newInstance(int mode) {
        PasswordFragment passwordFragment = new PasswordFragment();
        Bundle args = new Bundle();
        // mode indexes TITLES directly, so only 0 or 1 are valid.
        args.putString(ARG_TITLE, TITLES[mode]);
        args.putString(ARG_HINT, "Password");
        args.putString(ARG_BUTTON_TEXT, "Next");
        args.putInt(ARG_INPUT_TYPE, InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        args.putInt(ARG_LOGIN_MODE, mode);
        passwordFragment.setArguments(args);
        return passwordFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so it is set before onCreateView uses it; a missing value means sign
        // in.
        mode = getArguments().getInt(ARG_LOGIN_MODE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null ) {
            if (mode == 0) {
                view.findViewById(R.id.forgot_password_text).setVisibility(View.VISIBLE);
            } else if (mode == 1) {
                view.findViewById(R.id.terms_text).setVisibility(View.GONE);
            }
        }
        return view;
    }

    @Override
    protected void onSubmit(String input) {
        // Length is counted on trimmed input; for example, "  abc1234  " becomes "abc1234", which
        // has 7 characters and is rejected.
        if (input.length() < 8) {
            setError(getString(R.string.password_validation_rules));
        } else {
            Button button = getButton();
            if (button != null && button.getTag().equals(BUTTON_MODE_VISIBLE)) {
                setButtonMode(BUTTON_MODE_WAITING);
                Fragment parentFragment = getParentFragment();
                // The parent performs the actual sign-in. It receives this fragment as the
                // ErrorDisplay, so calling setError with a message also re-enables the button.
                if (parentFragment instanceof LoginInputListener) {
                    LoginInputListener loginInputListener = (LoginInputListener)parentFragment;
                    loginInputListener.onPasswordInput(this, input, mode);
                }
            }
        }
    }
}
