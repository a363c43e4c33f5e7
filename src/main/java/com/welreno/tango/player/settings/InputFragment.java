/*
 * Base screen with a toolbar, one text field and a submit button with a loading spinner,
 * configured from arguments that subclasses put in the Bundle before the view is created.
 * onCreateView inflates the layout and wires the back arrow, button, IME Go action and text
 * watcher. It then applies the hint, button text and input type from the arguments. Both the
 * button and IME Go trim the text and pass it to onSubmit, which subclasses override to validate
 * and send it. setButtonMode switches the button between enabled, disabled and waiting looks, and
 * setError shows a message under the field.
 */
package com.welreno.tango.player.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.CallSuper;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welreno.holo.android.R;
import com.welreno.tango.player.fragments.ChildSupportFragment;
import com.welreno.tango.player.utilities.Action;
import com.welreno.tango.player.utilities.DisplayUtilities;
import com.wang.avi.AVLoadingIndicatorView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class InputFragment extends ChildSupportFragment implements ErrorDisplay {
    public static final String TAG = InputFragment.class.getSimpleName();
    /**
     * Button modes; setButtonMode stores the active one as the button's tag so subclasses can read
     * it back with getTag().
     */
    protected static final int BUTTON_MODE_VISIBLE = 0;
    protected static final int BUTTON_MODE_GONE = 1;
    protected static final int BUTTON_MODE_WAITING = 2;
    public static final String ARG_TITLE = TAG + ".ARG_TITLE";
    public static final String ARG_HINT = TAG + ".ARG_HINT";
    public static final String ARG_BUTTON_TEXT = TAG + ".ARG_BUTTON_TEXT";
    public static final String ARG_INPUT_TYPE = TAG + ".ARG_INPUT_TYPE";
    /**
     * Alpha for the disabled look; setButtonMode compares against it so it doesn't restart a fade
     * that has already finished.
     */
    static final float BUTTON_DISABLED_ALPHA = 0.5f;
    private TextInputLayout inputLayout;
    private Button button;
    private EditText editText;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * Last requested mode, recorded even when the view is absent or the fragment is not added, so
     * that onResume can reapply it.
     */
    private int currentButtonMode = BUTTON_MODE_VISIBLE;
    /**
     * Pads the app bar down by the status bar height so the toolbar sits below it. It is
     * registered only between onResume and onPause, and does nothing when there is no view.
     */
    private Action<DisplayUtilities.SystemUiStatus> onSystemUiStatusUpdate = new Action<DisplayUtilities.SystemUiStatus>() {
        @Override
        public void invoke(DisplayUtilities.SystemUiStatus systemUiStatus) {
            if (getView() != null) {
                View appBarLayout = getView().findViewById(R.id.app_bar_layout);
                appBarLayout.setPadding(0, systemUiStatus.statusHeight, 0, 0);
            }
        }
    };

    @CallSuper
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input, container, false);
        Bundle arguments = getArguments();

        Toolbar toolbar = view.findViewById(com.google.android.gms.R.id.toolbar);
        toolbar.setTitle(getArguments().getString(ARG_TITLE));
        toolbar.setNavigationIcon(R.drawable.ic_icon_holo_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back arrow: pops this manager's stack when it has entries, otherwise the parent
                // fragment's manager.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getParentFragment().getFragmentManager().popBackStack();
                }
            }
        });

        inputLayout = view.findViewById(R.id.textInputLayout);
        button = view.findViewById(R.id.next_button);
        editText = view.findViewById(R.id.email_text);
        loadingIndicator = view.findViewById(com.google.android.gms.R.id.loading_indicator);
        TextView forgotPasswordText = view.findViewById(R.id.forgot_password_text);

        loadingIndicator.hide();
        // Initial disabled look is set directly rather than through setButtonMode, so
        // currentButtonMode is left unchanged here.
        button.setTag(BUTTON_MODE_GONE);
        button.setAlpha(BUTTON_DISABLED_ALPHA); // 50%
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled buttons receive no clicks, so this path reaches onSubmit only in
                // visible mode.
                onSubmit(editText.getText().toString().trim());
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // IME Go fires when the raw text is non-empty, and unlike the button it ignores
                // the mode; that is why subclasses check the button tag before sending. Text of
                // only spaces passes this test and reaches onSubmit as "".
                if (actionId == EditorInfo.IME_ACTION_GO &&
                        !TextUtils.isEmpty(v.getText())) {
                    onSubmit(editText.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });

        // toggle state of Next button
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do in InputFragment
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing to do in InputFragment
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears a shown error, then the button follows the trimmed text. For
                // example, "  " gives GONE and " a" gives VISIBLE, even if a request is still
                // waiting.
                inputLayout.setError(null);
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    setButtonMode(BUTTON_MODE_VISIBLE);
                } else {
                    setButtonMode(BUTTON_MODE_GONE);
                }
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getView() != null) {
                    // Replaces the content of this fragment's parent view container with the
                    // forgot-password screen, prefilled with the untrimmed field text. It goes on
                    // the back stack under that screen's TAG so back returns here.
                    int containerId = ((ViewGroup) getView().getParent()).getId();
                    getFragmentManager().beginTransaction().replace(containerId, com.welreno.holo.ui.user.ForgotPasswordFragment.newInstance(getActivity(), editText.getText().toString())).addToBackStack(com.welreno.holo.ui.user.ForgotPasswordFragment.TAG).commit();
                }
            }
        });

        // Bold the terms of use and privacy policy in the terms disclaimer
        Resources resources = getResources();
        String privacyPolicy = resources.getString(R.string.privacy_policy);
        String termsOfUse = resources.getString(R.string.terms_of_use);
        String termsDisclaimer = resources.getString(R.string.terms_disclaimer,
                termsOfUse, privacyPolicy);
        SpannableStringBuilder disclaimerText = new SpannableStringBuilder(termsDisclaimer);
        bold(disclaimerText, termsOfUse);
        bold(disclaimerText, privacyPolicy);

        if (arguments != null) {
            String hint = arguments.getString(ARG_HINT);
            String buttonText = arguments.getString(ARG_BUTTON_TEXT);
            // A missing input type falls back to plain text.
            int inputType = arguments.getInt(ARG_INPUT_TYPE, InputType.TYPE_CLASS_TEXT); // default text
            // A blank hint turns the floating hint off entirely rather than showing an empty
            // label.
            if (!TextUtils.isEmpty(hint)) {
                inputLayout.setHintEnabled(true);
                inputLayout.setHint(hint);
            } else {
                inputLayout.setHintEnabled(false);
                inputLayout.setHint(null);
            }
            if (!TextUtils.isEmpty(buttonText)) {
                button.setText(buttonText);
            }
            // Bitmask test for the password variation bit, which enables the visibility toggle;
            // the email type used by the forgot-password screen lacks that bit.
            if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                inputLayout.setPasswordVisibilityToggleEnabled(true);
            }
            editText.setInputType(inputType);
        }

        return view;
    }

    private void bold(@NonNull SpannableStringBuilder input, @NonNull String substring) {
        String inputString = input.toString();
        int index = inputString.indexOf(substring);
        input.setSpan(new StyleSpan(Typeface.BOLD), index, index + substring.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fakes a tap on the field after resuming so it takes focus and the soft keyboard opens
        // without the user touching it.
        simulateTouchEvent(editText);
        // Applies the current status bar height immediately, then listens for changes until
        // onPause deregisters the listener.
        onSystemUiStatusUpdate.invoke(DisplayUtilities.getCurrentSystemUiStatus());
        DisplayUtilities.SYSTEM_UI_UPDATED.register(onSystemUiStatusUpdate);
        // Reapplies the stored mode, including any set while the fragment was not added.
        setButtonMode(currentButtonMode);
    }

    @Override
    public void onPause() {
        super.onPause();

        // hide the keyboard
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard when the screen leaves the foreground; with HIDE_NOT_ALWAYS it stays
        // up if it was force-shown.
        manager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        DisplayUtilities.SYSTEM_UI_UPDATED.deregister(onSystemUiStatusUpdate);
    }

    private void simulateTouchEvent(final View view) {
        // simulate tapping the EditText 200ms later to show the soft keyboard when the view is ready
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
    }

    /**
     * Source-only marker that lets lint check that setButtonMode receives one of the three mode
     * constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BUTTON_MODE_VISIBLE,
            BUTTON_MODE_GONE,
            BUTTON_MODE_WAITING
    })
    @interface ButtonMode {
    }

    /**
     * Receives the trimmed text from the button or IME Go; subclasses validate and send it here.
     */
    protected void onSubmit(String input) {
        // do nothing by default
    }

    /**
     * Set the error text to be displayed in the {@code android.support.design.widget.TextInputLayout}.
     * <p>
     * Any non-null, non-empty passed in text will reset input button mode
     * back to visible.
     *
     * @param message the error text, or null to clear it
     */
    @Override
    public void setError(CharSequence message) {
        // A null or empty message only clears the error and leaves the button mode as it is.
        if (!TextUtils.isEmpty(message)) {
            setButtonMode(BUTTON_MODE_VISIBLE);
        }
        // inputLayout is null before onCreateView, so early calls can change the mode but display
        // nothing.
        if (inputLayout != null) {
            inputLayout.setError(message);
        }
    }

    protected Button getButton() {
        return button;
    }

    protected EditText getEditText() {
        return editText;
    }

    public TextInputLayout getInputLayout() {
        return inputLayout;
    }

    protected void setButtonMode(@ButtonMode int mode) {
        currentButtonMode = mode;
        // Without a button or indicator, or while not added, only currentButtonMode changes;
        // onResume brings the view in line later.
        if (isAdded() && button != null && loadingIndicator != null) {
            // clear animation if any
            button.clearAnimation();
            button.setTag(mode);

            // Restores the normal text colour first because WAITING makes it transparent and the
            // other two modes need it back.
            button.setTextColor(getResources().getColorStateList(R.color.text_button_flat));
            switch (mode) {
                case BUTTON_MODE_VISIBLE:
                    button.setEnabled(true);
                    if (loadingIndicator.isShown()) {
                        loadingIndicator.smoothToHide();
                    }
                    // Fades to full opacity over 200 ms only if not already there, so repeated
                    // calls don't restart the fade.
                    if (button.getAlpha() != 1) {
                        button.animate().alpha(1).setDuration(200);
                    }
                    break;
                case BUTTON_MODE_WAITING:
                    // Transparent text hides the label while the spinner shows; the alpha is left
                    // as it was.
                    button.setTextColor(getResources().getColor(android.R.color.transparent));
                    button.setEnabled(false);
                    if (!loadingIndicator.isShown()) {
                        loadingIndicator.smoothToShow();
                    }
                    break;
                case BUTTON_MODE_GONE:
                    button.setEnabled(false);
                    if (loadingIndicator.isShown()) {
                        loadingIndicator.smoothToHide();
                    }
                    // Fades to the disabled alpha only when the button is not already at it.
                    if (button.getAlpha() != BUTTON_DISABLED_ALPHA) {
                        button.animate().alpha(BUTTON_DISABLED_ALPHA).setDuration(200);
                    }
                    break;
            }
        }
    }
}
