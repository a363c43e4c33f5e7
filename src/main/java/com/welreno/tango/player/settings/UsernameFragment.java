/*
 * Screen where a signed-in user changes their username, built on InputFragment's text field,
 * button and error display. The field starts with the current name taken from the arguments. On
 * submit the input is checked locally, then sent as an asynchronous POST with a PATCH override to
 * the user's username endpoint. The reply is handled on the UI thread by SetUsernameAction: on
 * success it stores the returned user in Preferences, shows a snackbar and leaves the screen; on
 * failure it shows an error. Instances should come from newInstance, since onCreateView reads the
 * arguments it fills.
 */
package com.welreno.tango.player.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.transition.Fade;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.api.message.ErrorResponse;
import com.welreno.holo.data.api.message.UserNameUpdateMessage;
import com.welreno.holo.data.api.message.User;
import com.welreno.holo.util.SnackBarHelper;
import com.welreno.tango.player.utilities.HoloHttpRequest;
import com.welreno.tango.player.utilities.HttpRequest;
import com.welreno.tango.player.utilities.UIAction;

import java.util.regex.Pattern;

public class UsernameFragment extends InputFragment {

    private static final String ARG_USERNAME = "UsernameFragment.ARG_USERNAME";

    public final static String TAG = UsernameFragment.class.getSimpleName();

    /**
     * Builds the argument bundle InputFragment reads: title, hint and button text from string
     * resources, and an input type. setArguments lets the values survive fragment recreation.
     */
    public static UsernameFragment newInstance(Context context, String username) {
        UsernameFragment fragment = new UsernameFragment();
        fragment.setEnterTransition(new Fade(Fade.IN));
        fragment.setExitTransition(new Fade(Fade.OUT));
        fragment.setReturnTransition(new Fade(Fade.OUT));
        Bundle args = new Bundle();
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_TITLE, context.getString(R.string.username_title));
        args.putString(ARG_HINT, context.getString(R.string.username_hint));
        args.putString(ARG_BUTTON_TEXT, context.getString(R.string.done));
        args.putInt(ARG_INPUT_TYPE, InputType.TYPE_TEXT_VARIATION_PERSON_NAME |
                InputType.TYPE_CLASS_TEXT);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            view.setBackgroundResource(R.drawable.bg_full_gradient);
        }

        EditText usernameEditText = getEditText();
        // getArguments() is non-null only if the fragment was created through newInstance.
        usernameEditText.setText(getArguments().getString(ARG_USERNAME));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSubmit(String input) {
        // Checks run in order, for example "ab" gets the too-short error, "ab_c" gets the
        // invalid-characters error, and "abc1" passes. The length check runs first, so an empty
        // string never reaches the regex, which would otherwise match it. The character class
        // admits only ASCII letters and digits.
        if (input.length() < 3) {
            setError(getString(R.string.username_error_validation_short));
        } else if (!Pattern.matches("^[a-zA-Z0-9]*$", input)) {
            setError(getString(R.string.username_error_invalid_characters));
        } else {
            // The waiting mode is passed to InputFragment before the request starts; what it shows
            // is defined there.
            setButtonMode(BUTTON_MODE_WAITING);

            User user = Preferences.getInstance().getUser();
            if (user != null) {
                // The request goes out as POST with an X-HTTP-Method-Override header of PATCH, so
                // the server treats it as a partial update of the user identified by user.getId().
                // The result arrives asynchronously through SetUsernameAction.
                HttpRequest request = HoloHttpRequest.create(String.format("/api/v1/users/%s/username", user.getId()))
                        .addRequestProperty("X-HTTP-Method-Override", "PATCH")
                        .setContentType("application/json")
                        .setBodyData(new UserNameUpdateMessage(input))
                        .setRequestMethod("POST")
                        .setAsync(true)
                        .setAsyncUiCallback(new SetUsernameAction(getActivity()));

                request.execute();
            } else {
                // No stored user means there is no id to build the endpoint path, so no request is
                // sent.
                setError(getString(R.string.error_signed_out));
            }
        }
    }

    /**
     * Inner, non-static class, so it can call the fragment's setError, getString, getView and
     * getFragmentManager when the reply is delivered on the UI thread.
     */
    private class SetUsernameAction extends UIAction<HttpRequest.Response> {

        SetUsernameAction(Activity activity) {
            super(activity);
        }

        @Override
        public void invokeOnUi(HttpRequest.Response response) {
            if (!response.isValid()) {
                // The error has no screen to show on if the user left before the reply arrived.
                if (getActivity() == null) {
                    return;
                }
                // A specific error code in the parsed error body selects the username-taken
                // message; any other failure, or a body that does not parse, is logged with the
                // status and raw body and shows a generic failure message.
                ErrorResponse errorResponse = response.asObject(ErrorResponse.class);
                if (errorResponse != null && "ex_50509".equals(errorResponse.getError().getCode())) {
                    setError(getString(R.string.username_taken));
                } else {
                    Log.e(TAG, "SetUsernameAction. Failed to set Username: " + response.getResponseCode() + ", " + response.asString());
                    setError(getString(R.string.username_error_failed_set_request));
                }
            } else {
                // If the response data does not parse into a User, nothing further happens: the
                // stored user, the snackbar and the back stack are all left as they are.
                User updatedUser = response.asObjectFromData(User.class);
                if (updatedUser != null) {
                    Preferences.getInstance().setUser(updatedUser);
                    if (getView() != null) {
                        SnackBarHelper.showSnackbar(getView(), R.string.snackbar_username_changed_message);
                    }
                    // getFragmentManager() returns null once the fragment is detached, so the pop
                    // is skipped in that case.
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        fragmentManager.popBackStack();
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private class UsernameRequest {
        String username;

        UsernameRequest(String username) {
            this.username = username;
        }
    }
}
