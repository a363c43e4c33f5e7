/*
 * Lets the user set a new password for the identity and reset token passed to newInstance.
 * onCreate copies both from the arguments. onSubmit puts them into the URL of an asynchronous POST
 * whose body carries the new password. PasswordChangedAction shows a snackbar and pops the back
 * stack on success, or sets an error on failure. When it has no parent fragment, it paints its own
 * full-screen background.
 */
package com.welreno.tango.player.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welreno.holo.android.R;
import com.welreno.holo.util.SnackBarHelper;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.HttpRequest;
import com.google.gson.annotations.SerializedName;

public class PasswordResetFragment extends InputFragment {
    public static final String TAG = PasswordResetFragment.class.getSimpleName();
    private static final String ARG_TOKEN = TAG + ".ARG_TOKEN";
    private static final String ARG_IDENTITY = TAG + ".ARG_IDENTITY";
    private String resetToken;
    private String identity;

    public static PasswordResetFragment newInstance(String identity, String token) {
        PasswordResetFragment fragment = new PasswordResetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, "Reset Password");
        args.putString(ARG_HINT, "Password");
        args.putString(ARG_BUTTON_TEXT, "Next");
        args.putInt(ARG_INPUT_TYPE, InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        args.putString(ARG_IDENTITY, identity);
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Kept in fields so onSubmit can build the URL; they stay null when no arguments were
            // set.
            resetToken = arguments.getString(ARG_TOKEN);
            identity = arguments.getString(ARG_IDENTITY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Only an instance with no parent fragment gets the gradient; a nested one keeps the view
        // as inflated.
        if (view != null && getParentFragment() == null) {
            view.setBackgroundResource(R.drawable.bg_full_gradient);
        }
        return view;
    }

    @Override
    protected void onSubmit(String input) {
        // Fewer than 8 trimmed characters shows the validation message and sends nothing.
        if (input.length() < 8) {
            setError(getString(R.string.password_validation_rules));
        } else {
            Button button = getButton();
            // The tag check allows only one request while the button is in waiting mode.
            if (button != null && button.getTag().equals(BUTTON_MODE_VISIBLE)) {
                setButtonMode(BUTTON_MODE_WAITING);
                // identity and token fill the two %s path segments in that order; String.format
                // writes a null value as the text "null".
                HttpRequest
                        .create(String.format("https://auth-service.example/auth/password-reset/confirm/%s/%s", identity, resetToken))
                        .setBasicAuth("CLIENT_ID:CLIENT_SECRET")
                        .setContentType("application/json")
                        .setRequestMethod("POST")
                        .setBodyData(new PasswordData(input))
                        .setAsync(true)
                        .setAsyncUiCallback(new PasswordChangedAction())
                        .execute();
            }
        }
    }

    private class PasswordChangedAction implements Action<HttpRequest.Response> {
        @Override
        public void invoke(HttpRequest.Response response) {
            // On failure, the non-empty setError message also switches the button back to visible;
            // on success, the button stays waiting while the screen is popped.
            if (response.isValid()) {
                // reset password request successful, navigate back with
                // a snackbar message.
                if (getView() != null) {
                    SnackBarHelper.showSnackbar(getView(), R.string.snackbar_password_changed_message);
                }
                // getFragmentManager() returns null once the fragment is detached, so the pop is
                // skipped when the reply arrives late.
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            } else {
                setError("Failed to reset password, please try again.");
            }
        }
    }

    private static class PasswordData {
        /**
         * SerializedName makes Gson use the key new_password for this field.
         */
        @SerializedName("new_password")
        String newPassword;

        PasswordData(String password) {
            this.newPassword = password;
        }
    }
}
