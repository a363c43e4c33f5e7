/*
 * Drives a two-step welcome screen: first a start button with a legal disclaimer, then a birthday
 * picker that gates entry by age. Pressing start animates the birthday step into view. Pressing
 * next checks the picked date against a 13-year minimum, stores it in preferences and asks the
 * hosting context, if it is a WizardListener, to move on. Tapping the disclaimer opens the legal
 * screen. The current step is read back from the start button's visibility, so onResume raises the
 * matching opened event.
 */
package com.welreno.tango.player.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.welreno.holo.android.R;
import com.welreno.holo.context.Preferences;
import com.welreno.holo.util.DialogHelper;
import com.welreno.tango.player.core.HoloFragment;
import com.welreno.tango.player.settings.LegalFragment;
import com.welreno.tango.player.utilities.Event;
import com.welreno.tango.player.utilities.ViewUtilities;

import java.util.Calendar;

public class WelcomeFragment extends HoloFragment implements View.OnClickListener {

    /**
     * Raised from onResume while the start button is still visible.
     */
    public static final Event<Void> GET_STARTED_FRAGMENT_OPENED = new Event<>();
    /**
     * Raised when the birthday step is revealed, and again on each later resume once the start
     * button is gone.
     */
    public static final Event<Void> AGE_FRAGMENT_OPENED = new Event<>();

    private View backgroundView;
    private ImageView logoView;
    private TextView messageView;
    private DatePicker datePickerView;
    private Button nextButton;
    private Button startButton;
    private ViewGroup birthdayLayout;
    private TextView legalTextView;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keep the inflated view so it is not reloaded
        if (view == null) {
            // Later calls return this same instance, so onViewCreated runs again on it and
            // re-binds every field and listener.
            view = inflater.inflate(R.layout.fragment_get_started, container, false);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        backgroundView = view.findViewById(R.id.background_view);
        logoView = view.findViewById(R.id.logo_view);
        messageView = view.findViewById(R.id.message_view);
        datePickerView = view.findViewById(R.id.date_picker);
        // The picker starts at 1 January 2000, because the month is zero-based and 0 is January.
        // Any change the user makes sets the Next button to full opacity.
        datePickerView.init(2000, 0, 1, (view1, year, monthOfYear, dayOfMonth) -> {
            nextButton.setAlpha(1);
        });
        ViewUtilities.setNumberPickerWhite(datePickerView);
        nextButton = view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        startButton = view.findViewById(R.id.start_button);
        startButton.setOnClickListener(this);

        birthdayLayout = view.findViewById(R.id.birthday_layout);

        Resources res = getResources();
        final String privacy_policy = res.getString(R.string.privacy_policy);
        final String terms_of_use = res.getString(R.string.terms_of_use);
        // The disclaimer text embeds both label strings, and those same strings are then found in
        // the built text and made bold.
        String bodyString = res.getString(R.string.start_terms_disclaimer, terms_of_use, privacy_policy);
        SpannableStringBuilder bodyBuilder = new SpannableStringBuilder(bodyString);

        ViewUtilities.asBold(bodyBuilder, terms_of_use);
        ViewUtilities.asBold(bodyBuilder, privacy_policy);

        legalTextView = view.findViewById(R.id.terms_text);
        legalTextView.setText(bodyBuilder);
        legalTextView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_button: {
                // Both calendars carry the current time of day, so only the date decides. This
                // calendar is created first, so a birthday exactly 13 years ago today is not after
                // minCalendar and passes.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, datePickerView.getYear());
                calendar.set(Calendar.MONTH, datePickerView.getMonth());
                calendar.set(Calendar.DATE, datePickerView.getDayOfMonth());


                Calendar minCalendar = Calendar.getInstance();
                // The cut-off is the current moment minus 13 years. A picked date later than the
                // same day 13 years back shows the under-age dialog, and nothing is stored.
                minCalendar.add(Calendar.YEAR, -13);

                boolean canUse = true;

                if (canUse && calendar.after(minCalendar)) {
                    canUse = false;
                    DialogHelper.showConfirmationDialog(getActivity(),
                            R.string.birthday_under_required_age_title,
                            R.string.birthday_under_required_age_message,
                            R.string.birthday_under_required_age_button_label);
                }

                if (canUse) {
                    // The birthday is saved as epoch milliseconds before navigating. Navigation is
                    // skipped silently if the context does not implement WizardListener.
                    Preferences.getInstance().setBirthdayRequested(calendar.getTimeInMillis());
                    if (getContext() instanceof WizardListener) {
                        WizardListener wizardListener = (WizardListener) getContext();
                        wizardListener.onNextNavigation();
                    }
                }
            }

            break;
            case R.id.start_button: {
                // This hides the disclaimer, swaps the message text as it fades in, and shows the
                // birthday layout while removing the start button. Because startButton ends up
                // GONE, later resumes report AGE_FRAGMENT_OPENED.
                legalTextView.setVisibility(View.GONE);
                messageView.animate().alpha(1).withStartAction(() -> {
                    messageView.setText(R.string.when_birthday_message_title);
                    messageView.setLetterSpacing(0);
                });

                birthdayLayout.animate().alpha(1).withStartAction(() -> {
                    birthdayLayout.setVisibility(View.VISIBLE);
                    startButton.animate().alpha(0).setDuration(200);
                    startButton.setVisibility(View.GONE);
                });

                // Dims the background to 7.5% opacity behind the picker.
                backgroundView.animate().alpha(.075f);

                AGE_FRAGMENT_OPENED.invoke();
            }
            break;
            case R.id.terms_text:
                // Replaces the container content with the legal screen and adds it to the back
                // stack, so Back returns here. commitAllowingStateLoss lets the commit run even
                // after state has been saved.
                getFragmentManager().beginTransaction().replace(R.id.content_layout, LegalFragment.newInstance()).addToBackStack(LegalFragment.TAG).commitAllowingStateLoss();
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // The step is detected from the start button's visibility, which the start handler sets to
        // GONE.
        if (startButton.getVisibility() == View.VISIBLE) {
            GET_STARTED_FRAGMENT_OPENED.invoke();
        } else {
            AGE_FRAGMENT_OPENED.invoke();
        }
    }

    /**
     * Builds the fragment with a fade-in enter transition.
     */
    public static WelcomeFragment newInstance() {
        WelcomeFragment fragment = new WelcomeFragment();
        Fade transition = new Fade(Fade.MODE_IN);
        fragment.setEnterTransition(transition);
        return fragment;
    }
}
