package com.welreno.holo.data.repository;

import android.widget.TextView;

import com.welreno.holo.android.R;
import com.welreno.holo.ui.user.ForgotPasswordFragment;
import com.welreno.tango.player.MainActivity;
import com.welreno.test.HoloTestCase;

import org.junit.Test;

import server.ApiServer;

/** The password-reset request of the injected Retrofit service, sent from the forgot-password screen. */
public class AuthRepositoryTest extends HoloTestCase {

    @Test
    public void passwordResetRequestReachesTheServerWithTheEmail() throws Exception {
        MainActivity activity = launchMain().get();
        ForgotPasswordFragment fragment = ForgotPasswordFragment.newInstance(activity, "tester@example.com");
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_overlayFragmentFrame, fragment).commitNow();
        idle();
        final int before = resetMails();
        fragment.getView().findViewById(R.id.next_button).performClick();
        waitUntil("the reset mail", () -> resetMails() == before + 1);
        background.settle();
    }

    private static int resetMails() {
        int count = 0;
        for (ApiServer.Mail mail : server.getMails()) {
            count += mail.kind.equals(ApiServer.Mail.PASSWORD_RESET) && mail.to.equals("tester@example.com") ? 1 : 0;
        }
        return count;
    }
}
