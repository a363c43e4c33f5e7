/*
 * Full-screen dialog that cannot be cancelled by the user and pulses a logo while it is shown.
 * show() builds a fresh animator set each time and starts it after the dialog is displayed.
 * dismiss() pauses the set before closing.
 */
package com.welreno.tango.player.settings;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.WindowManager;

import com.welreno.holo.android.R;

public class LogoutDialog extends Dialog {
    private View logoView;
    private AnimatorSet scaleAnimation;

    public LogoutDialog(@NonNull Context context) {
        super(context, R.style.LogoutDialog);

        // Back presses and outside taps don't close it; only a dismiss() call from code does.
        setCancelable(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_logout);
        logoView = findViewById(R.id.logo_view);
        // Stretches the window to fill the screen instead of using the theme's default dialog
        // size.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void show() {
        super.show();
        // Built after super.show() because the first show triggers onCreate, which assigns
        // logoView. Each axis swings between 0.9 and 1.1 over one second and reverses endlessly,
        // so a full pulse takes two seconds; both axes play together.
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(logoView, "scaleX", 0.9f, 1.1f)
                .setDuration(1000);
        scaleDownX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleDownX.setRepeatMode(ObjectAnimator.REVERSE);
        scaleDownX.setInterpolator(new FastOutSlowInInterpolator());
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(logoView, "scaleY",
                0.9f, 1.1f).setDuration(1000);
        scaleDownY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleDownY.setRepeatMode(ObjectAnimator.REVERSE);
        scaleDownY.setInterpolator(new FastOutSlowInInterpolator());
        scaleAnimation = new AnimatorSet();
        scaleAnimation.playTogether(scaleDownX, scaleDownY);
        scaleAnimation.setInterpolator(new FastOutSlowInInterpolator());
        scaleAnimation.start();
    }

    @Override
    public void dismiss() {
        // the animation only exists once the dialog has been shown
        if (scaleAnimation != null && scaleAnimation.isStarted()) {
            // Paused rather than cancelled; the next show() builds a new set anyway.
            scaleAnimation.pause();
        }
        super.dismiss();
    }
}
