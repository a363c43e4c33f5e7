/*
 * Asks for the email address that a password reset is sent to. The input starts with any email
 * passed to newInstance, and a submit passes the address to the view model once. The observed
 * result either shows a confirmation and leaves the sign-in flow or shows the returned message as
 * an error. The view model is created in onActivityCreated from the injected factory, so
 * viewModelFactory must be injected before then, and onSubmit depends on that step having run.
 */
package com.welreno.holo.ui.user;

import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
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
import com.welreno.holo.di.Injectable;
import com.welreno.holo.util.SnackBarHelper;
import com.welreno.holo.vo.Status;
import com.welreno.tango.player.settings.EmailSignInContainerFragment;
import com.welreno.tango.player.settings.InputFragment;

import javax.inject.Inject;

public class ForgotPasswordFragment extends InputFragment implements Injectable {


    public static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    private static final String ARG_EMAIL = TAG + ".ARG_EMAIL";

    private ForgotPasswordViewModel viewModel;

    /**
     * Kept from the last submit so the success message can name the address.
     */
    private String email;

    @Inject
    ViewModelProvider.Factory viewModelFactory;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Null when the fragment was made through newInstance(Context).
        getEditText().setText(getArguments().getString(ARG_EMAIL));
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment, so the same view model and its result survive a configuration
        // change.
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(ForgotPasswordViewModel.class);

        viewModel.getResource().observe(this, result -> {
            if (Status.SUCCESS.equals(result.getStatus())) {
                SnackBarHelper.showSnackbar(getView(), getString(R.string.password_reset_message, this.email));
                // pop containers and return to sign in
                if (getFragmentManager().findFragmentByTag(EmailSignInContainerFragment.TAG) != null) {
                    // The inclusive pop removes the container entry along with everything above
                    // it; the parent's manager is tried when the container lives there, and a
                    // single plain pop is the last resort.
                    getFragmentManager().popBackStack(EmailSignInContainerFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                } else if (getParentFragment() != null) {
                    getParentFragment().getFragmentManager().popBackStack(EmailSignInContainerFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                } else {
                    getFragmentManager().popBackStack();
                }
                // The visible mode re-enables the button; onSubmit accepts input only in that mode.
                setButtonMode(BUTTON_MODE_VISIBLE);
            } else {
                // Every status other than SUCCESS lands here.
                setError(result.getMessage());
            }
        });
    }

    @Override
    protected void onSubmit(String email) {
        final Button button = getButton();

        // Make sure we only fire the request once
        if (button != null && button.getTag().equals(BUTTON_MODE_VISIBLE)) {
            setButtonMode(BUTTON_MODE_WAITING);
        } else {
            return;
        }

        this.email = email;
        viewModel.setEmail(email);
    }


    public static ForgotPasswordFragment newInstance(Context context) {
        return newInstance(context, null);
    }

    /**
     * Fills the base InputFragment arguments for the title, hint, button text and an email-address
     * keyboard.
     */
    public static ForgotPasswordFragment newInstance(Context context, String email) {
        Bundle args = new Bundle();
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_TITLE, context.getString(R.string.password_reset));
        args.putString(ARG_HINT, context.getString(R.string.login_email_input_hint));
        args.putString(ARG_BUTTON_TEXT, context.getString(R.string.login_email_input_button_title));
        // The text class and its email-address variation, combined with bitwise OR.
        args.putInt(ARG_INPUT_TYPE, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        fragment.setArguments(args);
        return fragment;
    }
}
