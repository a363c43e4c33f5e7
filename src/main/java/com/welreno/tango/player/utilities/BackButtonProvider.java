package com.welreno.tango.player.utilities;

/**
 * An interface for parent activities to allow back button handling
 */
public interface BackButtonProvider {
    /**
     * Method to listen for back button events
     */
    void registerBackButtonListener(BackButtonProvider.BackButtonListener listener);

    /**
     * Stop listening for back button events
     */
    void deregisterBackButtonListener(BackButtonProvider.BackButtonListener listener);


    /**
     * Class for listening for back event
     */
    interface BackButtonListener {
        /**
         * @return true if consumed
         */
        boolean onBackButton();
    }
}
