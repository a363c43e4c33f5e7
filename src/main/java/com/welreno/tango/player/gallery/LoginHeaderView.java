package com.welreno.tango.player.gallery;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welreno.holo.android.R;

/**
 * Header at the top of the profile's gallery list that invites a guest to sign in: a title with a
 * close button, and buttons for Facebook login, e-mail sign-up and e-mail sign-in. It builds its
 * own content, so the layout that holds it (profile_login_header) needs only this view as root.
 */
public class LoginHeaderView extends LinearLayout {

    private ImageButton closeButton;
    private Button facebookButton;
    private Button emailButton;
    private Button emailLoginButton;

    public LoginHeaderView(Context context) {
        super(context);
        init(context);
    }

    public LoginHeaderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoginHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        int padding = dp(16);
        setPadding(padding, padding, padding, padding);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setOrientation(HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView title = new TextView(context);
        title.setId(R.id.profile_login_header_title);
        title.setText(R.string.profile_login_header_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleRow.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        closeButton = new ImageButton(context);
        closeButton.setId(R.id.profile_login_header_close);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setContentDescription(context.getString(R.string.profile_login_header_close));
        titleRow.addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(titleRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        facebookButton = addButton(context, R.id.profile_login_header_facebook, R.string.profile_login_header_facebook);
        emailButton = addButton(context, R.id.profile_login_header_email, R.string.profile_login_header_email);
        emailLoginButton = addButton(context, R.id.profile_login_header_email_login, R.string.profile_login_header_email_login);
    }

    private Button addButton(Context context, int id, int text) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        addView(button, params);
        return button;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public void setFacebookOnClickListener(OnClickListener listener) {
        facebookButton.setOnClickListener(listener);
    }

    public void setCloseOnClickListener(OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

    /**
     * E-mail sign-up.
     */
    public void setEmailOnClickListener(OnClickListener listener) {
        emailButton.setOnClickListener(listener);
    }

    /**
     * E-mail sign-in.
     */
    public void setEmailLoginOnClickListener(OnClickListener listener) {
        emailLoginButton.setOnClickListener(listener);
    }
}
