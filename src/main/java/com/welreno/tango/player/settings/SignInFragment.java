/*
 * Shows an email and password sign-in form, optionally with the forced-login views and no app bar.
 * It passes the trimmed credentials to whichever parent fragment or activity implements
 * LoginInputListener. The submit button switches between enabled, disabled and loading modes, and
 * its tag records the mode. Typing a password enables it, submitting switches it to loading, and
 * an error sent back through setError enables it again. While the fragment is resumed, the app
 * bar's top padding follows the system UI status height.
 */
package com.welreno.tango.player.settings;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welreno.holo.android.R;
import com.welreno.holo.ui.user.ForgotPasswordFragment;
import com.welreno.tango.player.core.HoloFragment;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.welreno.tango.player.views.listeners.OnTouchHideKeyboardListener;
import com.wang.avi.AVLoadingIndicatorView;

public class SignInFragment extends HoloFragment implements ErrorDisplay
{
    public static final String TAG = SignInFragment.class.getSimpleName();

    /**
     * Prefixed with the class tag so these keys stay distinct from other keys in the arguments
     * bundle.
     */
    private static final String ARG_ID = TAG + ".ARG_ID";
    private static final String ARG_BETA_FORCED = TAG + ".ARG_BETA_FORCED";
    /**
     * Modes for setButtonMode. The tag records the current mode, and loading also disables the
     * button and shows the indicator.
     */
    private static final int BUTTON_MODE_ENABLED = 0;
    private static final int BUTTON_MODE_DISABLED = 1;
    private static final int BUTTON_MODE_LOADING = 2;

    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView forgotPasswordText;
    private AVLoadingIndicatorView loadingIndicator;
    private Button button;
    private TextInputLayout emailInputLayout;
    private TextInputLayout passwordInputLayout;
    private ViewGroup containerLayout;

    public static SignInFragment newInstance(String id)
    {
        // The one-argument form never shows the forced-login views.
        return newInstance(id, false);
    }

    /**
     * Creates the sign-in screen, optionally showing the forced login message.
     *
     * @param id Identifier stored in the fragment arguments.
     * @param isBetaForcedLogin True to show the forced login message and hide the app bar.
     * @return Fragment for use in managing the sign-in screen.
     */
    public static SignInFragment newInstance(String id, boolean isBetaForcedLogin)
    {
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putBoolean(ARG_BETA_FORCED, isBetaForcedLogin);

        SignInFragment fragment = new SignInFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        // Defaults to false when the argument is missing.
        boolean isForcedLogin = getArguments().getBoolean(ARG_BETA_FORCED, false);
        if (isForcedLogin)
        {
            // Show the forced sign in stuff.
            view.findViewById(R.id.beta_forced_login_logo).setVisibility(View.VISIBLE);
            view.findViewById(R.id.beta_forced_login_title).setVisibility(View.VISIBLE);
            view.findViewById(R.id.beta_forced_login_message).setVisibility(View.VISIBLE);
            // Hide the app bar.
            view.findViewById(R.id.app_bar_layout).setVisibility(View.GONE);
        }

        containerLayout = view.findViewById(R.id.container_layout);
        containerLayout.setOnTouchListener(new OnTouchHideKeyboardListener());

        emailEditText = view.findViewById(R.id.email_text);
        emailInputLayout = view.findViewById(R.id.email_input_layout);
        passwordEditText = view.findViewById(R.id.password_text);
        passwordInputLayout = view.findViewById(R.id.password_input_layout);
        button = view.findViewById(R.id.next_button);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        forgotPasswordText = view.findViewById(R.id.forgot_password_text);

        android.support.v7.widget.Toolbar toolbar = view.findViewById(R.id.toolbar);

        // The toolbar gets a title and back icon only when this fragment is nested in a parent
        // fragment.
        if(getParentFragment() != null)
        {
            toolbar.setTitle(R.string.log_in);
            toolbar.setNavigationIcon(R.drawable.ic_icon_holo_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Pops this fragment's own stack if it has entries. Otherwise it pops the
                    // parent's stack, which leaves the whole nested screen.
                    if (getFragmentManager().getBackStackEntryCount() > 0)
                    {
                        getFragmentManager().popBackStack();
                    }
                    else
                    {
                        getParentFragment().getFragmentManager().popBackStack();
                    }
                }
            });
        }

        forgotPasswordText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(getView() != null)
                {
                    // Opens the forgot-password screen pre-filled with the email typed so far. The
                    // four animations cover enter, exit, pop-enter and pop-exit.
                    getFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
                            .replace(android.support.design.R.id.container, ForgotPasswordFragment.newInstance(getActivity(),
                                    emailEditText.getText().toString()))
                            .addToBackStack(ForgotPasswordFragment.TAG)
                            .commit();
                }
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean result = false;

                // Only the GO key submits. Other actions return false so the default handling
                // still runs.
                if (actionId == EditorInfo.IME_ACTION_GO)
                {
                    // Both fields are trimmed, so leading and trailing spaces in a password are
                    // dropped before sign-in.
                    String emailAddress = emailEditText.getText().toString().trim();
                    String password = passwordEditText.getText().toString().trim();

                    signIn(emailAddress, password);

                    result = true;
                }

                return result;
            }
        });

        passwordEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any password edit clears the error shown on both fields.
                setError(null);

                // Only the password field decides the mode: trimmed text "  a " enables the
                // button, and "   " disables it. An empty email does not disable it.
                if (!TextUtils.isEmpty(s.toString().trim()))
                    setButtonMode(BUTTON_MODE_ENABLED);
                else
                    setButtonMode(BUTTON_MODE_DISABLED);
            }
        });

        // Sets the disabled state directly, without animation, so the button starts dimmed instead
        // of fading.
        button.setTag(BUTTON_MODE_DISABLED);
        button.setAlpha(InputFragment.BUTTON_DISABLED_ALPHA);
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String emailAddress = emailEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString().trim();

                signIn(emailAddress, password);
            }
        });

        // The indicator starts hidden and appears only in loading mode.
        loadingIndicator.hide();

        setButtonMode(BUTTON_MODE_DISABLED);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Applies the current status immediately, then registers for changes. onPause removes the
        // registration so it cannot pile up across resumes.
        onSystemUiStatusUpdate.invoke(DisplayUtilities.getCurrentSystemUiStatus());
        DisplayUtilities.SYSTEM_UI_UPDATED.register(onSystemUiStatusUpdate);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Hides the keyboard when the screen pauses.
        DisplayUtilities.hideKeyboard(emailEditText.getContext(), emailEditText.getWindowToken());

        DisplayUtilities.SYSTEM_UI_UPDATED.deregister(onSystemUiStatusUpdate);
    }

    /**
     * When no parent implements LoginInputListener, nothing is sent and the button keeps its mode.
     */
    private void signIn(String emailAddress, String password)
    {
        Object parent = getParent();
        if(parent != null
        && parent instanceof LoginInputListener)
        {
            LoginInputListener loginInputListener = (LoginInputListener)parent;
            loginInputListener.emailSignIn(this, emailAddress, password);
            setButtonMode(BUTTON_MODE_LOADING);
        }
    }

    /**
     * Prefers the parent fragment, falls back to the activity, and returns null if neither exists.
     */
    private @Nullable Object getParent()
    {
        Object parent = getParentFragment();

        if(parent == null && getActivity() != null)
        {
            parent = getActivity();
        }

        return parent;
    }

    /**
     * Simulate a touch event over a view, delayed slightly to ensure the view has been rendered.
     * @param view View to have the touch event simulated on.
     */
    private void simulateTouchEvent(final View view)
    {
        view.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
    }

    protected void setButtonMode(final int mode)
    {
        // Skipped when called before onCreateView has found the views. clearAnimation and the
        // color reset undo whatever the previous mode left behind.
        if (button != null && loadingIndicator != null)
        {
            button.clearAnimation();
            button.setTag(mode);
            button.setTextColor(getResources().getColorStateList(R.color.text_button_flat));

            switch(mode)
            {
                case BUTTON_MODE_DISABLED:
                    button.setEnabled(false);
                    if(loadingIndicator.isShown())
                    {
                        loadingIndicator.smoothToHide();
                    }
                    // Fades over 200 ms only when the alpha actually differs, so repeated calls
                    // with the same mode do not restart the fade.
                    if(button.getAlpha() != InputFragment.BUTTON_DISABLED_ALPHA)
                    {
                        button.animate().alpha(InputFragment.BUTTON_DISABLED_ALPHA).setDuration(200);
                    }
                    break;

                case BUTTON_MODE_ENABLED:
                    button.setEnabled(true);
                    if(loadingIndicator.isShown())
                    {
                        loadingIndicator.smoothToHide();
                    }
                    if(button.getAlpha() != 1.0f)
                    {
                        button.animate().alpha(1.0f).setDuration(200);
                    }
                    break;

                case BUTTON_MODE_LOADING:
                    // Transparent text lets the loading indicator show in place of the label while
                    // the button keeps its size.
                    button.setTextColor(getResources().getColor(android.R.color.transparent));
                    button.setEnabled(false);
                    if(!loadingIndicator.isShown())
                    {
                        loadingIndicator.smoothToShow();
                    }
                    break;
            }
        }
    }

    @Override
    public void setError(CharSequence error)
    {
        // On error, the email field gets a single space so it shows the error state with no text.
        // The password field shows the message, and the button is re-enabled so the user can
        // retry. Null or empty input clears both fields.
        if (!TextUtils.isEmpty(error))
        {
            emailInputLayout.setError(" ");

            passwordInputLayout.setError(error);

            setButtonMode(BUTTON_MODE_ENABLED);
        }
        else
        {
            emailInputLayout.setError(null);
            passwordInputLayout.setError(null);
        }
    }

    /**
     * Pads the app bar's top by the status height so it sits below the system status bar. Nothing
     * happens when the view is gone.
     */
    private final Action<DisplayUtilities.SystemUiStatus> onSystemUiStatusUpdate =
        new Action<DisplayUtilities.SystemUiStatus>()
        {
            @Override
            public void invoke(DisplayUtilities.SystemUiStatus systemUiStatus)
            {
                if(getView() != null)
                {
                    View appBar = getView().findViewById(R.id.app_bar_layout);
                    appBar.setPadding(0, systemUiStatus.statusHeight, 0, 0);
                }
            }
        };
}
