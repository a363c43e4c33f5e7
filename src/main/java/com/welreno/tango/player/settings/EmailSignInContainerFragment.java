/*
 * Hosts the email login flow as nested child fragments. The mode argument picks the first step:
 * SignInFragment for sign-in, or EmailFragment for sign-up. onEmailInput stores the email and
 * pushes a PasswordFragment onto the child back stack. onPasswordInput then sends email and
 * password to the LoginManager looked up by flowId, passing a UIAction callback. The callbacks
 * show inline errors through a weakly held ErrorDisplay, or pop this container off its parent's
 * stack. The sign-in callback also invokes the Action registered for flowId. Back presses arrive
 * through the activity's BackButtonProvider: registered in onCreate and removed in onDestroy.
 */
package com.welreno.tango.player.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.data.api.message.User;
import com.welreno.holo.util.DialogHelper;
import com.welreno.tango.player.fragments.ChildSupportFragment;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.BackButtonProvider;
import com.welreno.tango.player.utilities.LoginManager;
import com.welreno.tango.player.utilities.UIAction;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;

public class EmailSignInContainerFragment extends ChildSupportFragment implements LoginInputListener, BackButtonProvider.BackButtonListener {
    public static final String TAG = EmailSignInContainerFragment.class.getSimpleName();

    /**
     * Keys are prefixed with TAG so they do not clash with other arguments in the bundle.
     */
    private static final String ARG_ID = TAG + ".ARG_ID";
    private static final String ARG_MODE = TAG + ".ARG_MODE";

    /**
     * These two values also serve as login modes for PasswordFragment, onPasswordInput and
     * LoginAction, so they must stay distinct.
     */
    public static final int MODE_SIGN_IN = 0;
    public static final int MODE_SIGN_UP = 1;

    /**
     * Source-only IntDef lets lint check that callers of newInstance pass MODE_SIGN_IN or
     * MODE_SIGN_UP; it has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MODE_SIGN_IN, MODE_SIGN_UP})
    @interface SignInMode {
    }

    private int mode;
    /**
     * The same id selects both the LoginManager and the follow-up Action, so every step of one
     * flow shares it.
     */
    private String flowId;

    private LoginManager loginManager;
    /**
     * Set by onEmailInput and read by onPasswordInput, so the email step must come before any
     * password submission.
     */
    private String email;
    /**
     * Stays null when the host activity is not a BackButtonProvider, and back presses then skip
     * this fragment.
     */
    private BackButtonProvider backButtonProvider;

    public static EmailSignInContainerFragment newInstance(@SignInMode int mode, String id) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putInt(ARG_MODE, mode);

        EmailSignInContainerFragment fragment = new EmailSignInContainerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so the provider is known by the time registration happens
        // there.
        if (context instanceof BackButtonProvider) {
            backButtonProvider = (BackButtonProvider) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flowId = getArguments().getString(ARG_ID);
        loginManager = LoginManager.getLoginManagerForId(flowId);
        mode = getArguments().getInt(ARG_MODE);
        // Paired with deregistration in onDestroy, so the provider never keeps a destroyed
        // fragment.
        if (backButtonProvider != null) {
            backButtonProvider.registerBackButtonListener(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_container, container, false);
        Fragment fragment = null;
        // Mode picks the first child: sign-in goes straight to SignInFragment, and sign-up starts
        // at email entry.
        switch (mode) {
            case MODE_SIGN_IN:
                fragment = SignInFragment.newInstance(flowId);
                break;
            case MODE_SIGN_UP:
                fragment = EmailFragment.newInstance(getActivity());
                break;
        }

        // Not added to the back stack, so this first child is the floor that onBackButton stops
        // at.
        getChildFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commit();

        return view;
    }

    @Override
    public void onEmailInput(String email, boolean available) {
        this.email = email;
        PasswordFragment fragment;
        // A password fragment built with MODE_SIGN_UP signs the user up; one built with
        // MODE_SIGN_IN signs them in. These match the cases in onPasswordInput.
        if (available) {
            // Example: EmailFragment always passes true, so sign-up emails lead to a password step
            // that signs up.
            fragment = PasswordFragment.newInstance(MODE_SIGN_UP);
        } else {
            fragment = PasswordFragment.newInstance(MODE_SIGN_IN);
        }
        // The four animations are enter, exit, pop-enter and pop-exit. addToBackStack lets back
        // return to the email step.
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                .replace(R.id.container, fragment)
                .addToBackStack(PasswordFragment.TAG)
                .commit();
    }

    @Override
    public void onPasswordInput(ErrorDisplay errorDisplay, String password, int loginMode) {
        // Modes other than the two constants do nothing.
        switch (loginMode) {
            case MODE_SIGN_IN:
                // The sign-in callback stores the user in Preferences on success.
                loginManager.signIn(email, password, new LoginAction(getActivity(), errorDisplay, MODE_SIGN_IN));
                break;
            case MODE_SIGN_UP:
                // Sign-up gets its own callback because the API answers with a UserResponse, not a
                // User.
                loginManager.signUp(email, password, new SignUpAction(getActivity(), errorDisplay));
                break;
        }
    }

    @Override
    public boolean onBackButton() {
        // check to see if we can go back and fragment stack (Fragments in Fragments)
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            return false;
        } else {
            getChildFragmentManager().popBackStack();
            return true;
        }

    }

    /**
     * @param errorDisplay {@link ErrorDisplay} interface to handle the error inline
     * @param email        {@link String}
     * @param password     {@link String}
     */
    @Override
    public void emailSignIn(ErrorDisplay errorDisplay, String email, String password) {
        // The mode here is MODE_SIGN_IN, which stores the user instead of showing the confirm
        // dialog.
        loginManager.signIn(email, password, new LoginAction(getActivity(), errorDisplay, MODE_SIGN_IN));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (backButtonProvider != null) {
            backButtonProvider.deregisterBackButtonListener(this);
        }
    }

    /**
     * Callback for a sign-up request. Success shows the confirm-email dialog, and failure maps the
     * error status to an inline message.
     */
    private class SignUpAction extends UIAction<LoginManager.UserResponse> {

        /**
         * A weak reference means the callback does not keep the input alive; if it is gone,
         * failures are dropped silently.
         */
        private final WeakReference<ErrorDisplay> errorDisplayWR;

        public SignUpAction(Activity activity, ErrorDisplay errorDisplay) {
            super(activity);
            errorDisplayWR = new WeakReference<>(errorDisplay);
        }

        @Override
        public void invokeOnUi(LoginManager.UserResponse userResponse) {

            // Success means a response arrived and carries no error object.
            if (userResponse != null && userResponse.getError() == null) {
                DialogHelper.showConfirmationDialog(EmailSignInContainerFragment.this.getActivity(), R.string.login_confirm_email_dialog_title, R.string.login_confirm_email_dialog_message, R.string.login_confirm_email_dialog_negative);
                // Pops the parent's back stack, which removes this whole container, not just the
                // password step.
                EmailSignInContainerFragment.this.getFragmentManager().popBackStack();
            } else if (errorDisplayWR.get() != null) {
                ErrorDisplay errorDisplay = errorDisplayWR.get();
                // A null response carries no status, so it gets the general failure text.
                if (userResponse == null) {
                    errorDisplay.setError(EmailSignInContainerFragment.this.getActivity().getString(R.string.sign_up_general_failure_error));
                    return;
                }

                switch (userResponse.getError().getStatus()) {
                    // Status 400 is taken as "account already exists", and 429 as too many failed
                    // attempts.
                    case 400:
                        errorDisplay.setError(EmailSignInContainerFragment.this.getActivity().getString(R.string.sign_up_already_exist_error));
                        break;
                    case 429:
                        errorDisplay.setError(EmailSignInContainerFragment.this.getActivity().getString(R.string.sign_up_too_many_failed_error));
                        break;
                    // Generic catch all if there are different error codes
                    default:
                        errorDisplay.setError(EmailSignInContainerFragment.this.getActivity().getString(R.string.sign_up_general_failure_error));
                }
            }
        }
    }

    /**
     * MODE_SIGN_IN stores the signed-in user, and MODE_SIGN_UP shows the email confirmation
     * dialog.
     */
    private class LoginAction extends UIAction<User> {

        /**
         * Held weakly for the same reason as in SignUpAction, so errors are only shown while the
         * input still exists.
         */
        private WeakReference<ErrorDisplay> errorDisplayWeakReference;
        /**
         * Chooses what success does: store the user for sign-in, or show the confirm-email dialog
         * for sign-up.
         */
        private int loginMode;

        LoginAction(Activity activity, ErrorDisplay errorDisplay, int loginMode) {
            super(activity);
            this.errorDisplayWeakReference = new WeakReference<>(errorDisplay);
            this.loginMode = loginMode;
        }

        @Override
        public void invokeOnUi(User user) {
            // Any non-null user counts as success; a null user is the only failure signal here.
            if (user != null) {
                switch (loginMode) {
                    case MODE_SIGN_IN:
                        Preferences.getInstance().setUser(user);
                        break;
                    case MODE_SIGN_UP:
                        DialogHelper.showConfirmationDialog(EmailSignInContainerFragment.this.getActivity(), R.string.login_confirm_email_dialog_title, R.string.login_confirm_email_dialog_message, R.string.login_confirm_email_dialog_negative);
                        break;
                }
                // The null check covers the case where the callback arrives after this fragment
                // has left its manager.
                if (EmailSignInContainerFragment.this.getFragmentManager() != null) {
                    EmailSignInContainerFragment.this.getFragmentManager().popBackStack();
                }
                // Runs after the pop, so the follow-up registered for flowId sees the login screen
                // already gone.
                Action<User> action = LoginManager.getActionForId(flowId);
                if (action != null) {
                    action.invoke(user);
                }
            } else if (errorDisplayWeakReference.get() != null) {
                ErrorDisplay errorDisplay = errorDisplayWeakReference.get();
                // Every failure shows the same general message, because a null user carries no
                // reason.
                errorDisplay.setError(EmailSignInContainerFragment.this.getContext().getString(R.string.login_general_failure_error));
            }

        }
    }
}
