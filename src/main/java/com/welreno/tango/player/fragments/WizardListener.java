/*
 * Callback the welcome step uses to ask its host for the next step.
 */
package com.welreno.tango.player.fragments;

public interface WizardListener {
    void onNextNavigation();
}
