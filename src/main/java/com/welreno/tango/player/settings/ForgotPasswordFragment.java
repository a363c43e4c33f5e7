/*
 * Reuses the single-field input screen to collect an email address and send it as a password-reset
 * request. newInstance puts an optional prefilled email into the arguments, along with the title,
 * hint, button text and email input type that the base screen reads. onCreateView then copies that
 * email into the field. On submit, the button switches to its waiting spinner and an asynchronous
 * POST goes out with a body holding the email. PasswordResetAction handles the reply: it either
 * leaves the sign-in flow or shows an error and restores the button.
 */
package com.welreno.tango.player.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welreno.holo.android.R;
import com.welreno.holo.util.SnackBarHelper;
import com.welreno.tango.player.utilities.HttpRequest;
import com.welreno.tango.player.utilities.UIAction;

public class ForgotPasswordFragment extends InputFragment {
    public static final String TAG = ForgotPasswordFragment.class.getSimpleName();
    /**
     * Key for the optional prefilled email; it is prefixed with TAG so it cannot clash with the
     * base-class keys stored in the same Bundle.
     */
    private static final String ARG_EMAIL = TAG + ".ARG_EMAIL";

    public static ForgotPasswordFragment newInstance(Context context) {
        // Delegates with a null email, so the field starts with no text.
        return newInstance(context, null);
    }

    public static ForgotPasswordFragment newInstance(Context context, String email) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);

        // add arguments to InputFragment
        args.putString(ARG_TITLE, context.getString(R.string.options));
        args.putString(ARG_HINT, context.getString(R.string.login_email_activating_account));
        args.putString(ARG_BUTTON_TEXT, context.getString(R.string.login_confirm_email_dialog_title));
        // Combining the text class with the email variation asks for an email keyboard;
        // InputFragment reads this int back and applies it to the field.
        args.putInt(ARG_INPUT_TYPE, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Must run after the base inflation because getEditText() is only assigned there. Setting
        // text fires the base TextWatcher, so a non-blank prefilled email switches the button to
        // visible mode at once.
        getEditText().setText(getArguments().getString(ARG_EMAIL));
        return view;
    }

    @Override
    protected void onSubmit(String input) {
        Button button = getButton();
        // The tag holds the mode last set by setButtonMode, so only one request goes out at a
        // time. While waiting, the tag is BUTTON_MODE_WAITING and further taps or IME Go presses
        // are ignored.
        if (button != null && button.getTag().equals(BUTTON_MODE_VISIBLE)) {
            setButtonMode(BUTTON_MODE_WAITING);

            // Sent as the request body, carrying the trimmed input.
            EmailRequestBody emailRequestBody = new EmailRequestBody(input);
            HttpRequest.create("https://auth-service.example/auth/password-reset")
                    .setBasicAuth("CLIENT_ID:CLIENT_SECRET")
                    .setContentType("application/json")
                    .setRequestMethod("POST")
                    .setBodyData(emailRequestBody)
                    .setAsync(true)
                    .setAsyncUiCallback(new PasswordResetAction(getActivity(), input))
                    .execute();
        }
    }

    /**
     * Reply handler that keeps the submitted email so the success message can include it.
     */
    private class PasswordResetAction extends UIAction<HttpRequest.Response> {
        private String email;

        PasswordResetAction(Activity activity, String input) {
            super(activity);
            email = input;
        }

        @Override
        public void invokeOnUi(HttpRequest.Response response) {
            // Nothing is left to update if the user left before the reply arrived.
            if (getActivity() == null) {
                return;
            }
            int responseCode = response.getResponseCode();
            if (response.isValid()) {
                // password reset request successful, navigate back to login with
                // a snackbar message.
                if (getView() != null) {
                    SnackBarHelper.showSnackbar(getView(), getString(R.string.oss_libraries, email));
                }

                // On success, POP_BACK_STACK_INCLUSIVE removes the entry named
                // EmailSignInContainerFragment.TAG and everything above it. This manager is
                // checked first, then the parent's; with no parent, only the top entry is popped.
                if (getFragmentManager().findFragmentByTag(EmailSignInContainerFragment.TAG) != null) {
                    getFragmentManager().popBackStack(EmailSignInContainerFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else if (getParentFragment() != null) {
                    getParentFragment().getFragmentManager().popBackStack(EmailSignInContainerFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    getFragmentManager().popBackStack();
                }
            } else {
                // A 400 reply gets its own message, and every other failure gets the generic one.
                // A non-empty setError also returns the button to visible mode.
                if (responseCode == 400) {
                    setError(getContext().getString(R.string.login_confirm_email_dialog_negative));

                } else {
                    setError(getContext().getString(R.string.login_email_input_bad_http_request));
                }
            }
            // Runs for both outcomes so the button always leaves its waiting state once the reply
            // is handled.
            setButtonMode(BUTTON_MODE_VISIBLE);
        }
    }

    private class EmailRequestBody {
        String email;

        EmailRequestBody(String email) {
            this.email = email;
        }
    }
}
