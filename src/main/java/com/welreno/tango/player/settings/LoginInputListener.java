/*
 * Callbacks a parent fragment implements to receive the email and password steps of sign-in.
 */
package com.welreno.tango.player.settings;

public interface LoginInputListener {
    void onEmailInput(String input, boolean userExists);

    void onPasswordInput(ErrorDisplay errorDisplay, String input, int mode);

    void emailSignIn(ErrorDisplay errorDisplay, String email, String password);
}
